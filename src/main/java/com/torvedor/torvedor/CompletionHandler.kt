/*
 * Callback that receives one result of type T when work completes.
 */
package com.torvedor.torvedor

interface CompletionHandler<T> {
    fun onComplete(result: T)
}
