/*
 * Pairs a button's label with the action run on click.
 */
package com.torvedor.torvedor

class ButtonConfiguration(val buttonTitle: String, val onClick: () -> Unit)
