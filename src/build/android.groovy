// Android part of the Maven build: walks the AARs' transitive POMs through Maven's resolver (highest version
// wins unless dependencyManagement pins it), unpacks each AAR and puts its jars on the classpath, merges the
// app's res with the libraries' (app first, first definition wins), runs Debian's aapt for R.java and the
// resource apk, writes each library's R from its R.txt with aapt's ids, and tells Robolectric where all is.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import groovy.xml.XmlSlurper
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.VersionRangeRequest
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

def system = session.container.lookup(RepositorySystem)
def rs = session.repositorySession
def repos = project.remoteProjectRepositories
def target = new File(project.build.directory)
def props = project.properties
def aether = { g, a, ext, v -> new org.eclipse.aether.artifact.DefaultArtifact(g, a, ext, v) }

def present = project.artifacts.collect { "${it.groupId}:${it.artifactId}".toString() } as Set
def pins = project.dependencyManagement?.dependencies?.collectEntries { ["${it.groupId}:${it.artifactId}".toString(), it.version] } ?: [:]
def excluded = props['android.exclude'].split(',')*.trim().findAll { it }
def skip = { String ga -> ga in present || excluded.any { ga.startsWith(it) } }

// 1. the dependency walk
def chosen = [:], types = [:], queue = []
props['android.libraries'].split()*.trim().findAll { it }.each {
    def (g, a, v) = it.split(':')
    def ga = "$g:$a".toString()
    chosen[ga] = pins[ga] ?: v; types[ga] = 'aar'; queue << ga
}
def done = [:]
while (queue) {
    def ga = queue.remove(0)
    def v = chosen[ga]
    if (done[ga] == v) continue
    done[ga] = v
    def (g, a) = ga.split(':')
    def descriptor = system.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(aether(g, a, 'pom', v), repos, null))
    descriptor.dependencies.each { d ->
        if (d.optional || !(d.scope in ['compile', 'runtime', ''])) return
        def da = d.artifact
        def dga = "${da.groupId}:${da.artifactId}".toString()
        if (skip(dga)) return
        def dv = da.version
        if (dv.startsWith('[') || dv.startsWith('(')) {
            dv = system.resolveVersionRange(rs, new VersionRangeRequest(da, repos, null)).highestVersion.toString()
        }
        if (pins[dga]) dv = pins[dga]
        if (!chosen[dga] || new ComparableVersion(dv) > new ComparableVersion(chosen[dga])) {
            chosen[dga] = dv; types[dga] = types[dga] ?: da.extension; queue << dga
        }
    }
}

// 2. files: the declared type first, then the other
def resolve = { g, a, v, ext ->
    try { system.resolveArtifact(rs, new ArtifactRequest(aether(g, a, ext, v), repos, null)).artifact.file } catch (e) { null }
}
def handler = new DefaultArtifactHandler('jar'); handler.addedToClasspath = true
def classpath = project.@resolvedArtifacts
def addJar = { String name, File f, String scope = 'compile' ->
    def art = new DefaultArtifact('android.unpacked', name, '1', scope, 'jar', null, handler)
    art.file = f
    classpath.add(art)
}
def unpack = { File file, File dir ->
    if (!dir.exists()) new java.util.zip.ZipFile(file).withCloseable { zip ->
        zip.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name); out.parentFile.mkdirs(); out.bytes = zip.getInputStream(e).bytes
        }
    }
}
def libs = []   // [dir, package] of each unpacked AAR
chosen.sort().each { ga, v ->
    def (g, a) = ga.split(':')
    def first = types[ga] == 'aar' ? 'aar' : 'jar'
    def ext = first, file = resolve(g, a, v, first)
    if (!file) { ext = first == 'aar' ? 'jar' : 'aar'; file = resolve(g, a, v, ext) }
    if (!file) { log.info("android: no jar or aar for $ga:$v"); return }
    if (ext == 'jar') { addJar("$ga", file); return }
    def dir = new File(target, "aars/$g-$a-$v")
    unpack(file, dir)
    if (new File(dir, 'classes.jar').exists()) addJar("$ga", new File(dir, 'classes.jar'))
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { addJar("$ga-${it.name}", it) }
    def pkg = new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.toString()
    libs << [dir, pkg]
}
// AARs of the test libraries (Robolectric's androidx.test) come resolved by Maven itself
project.artifacts.findAll { it.type == 'aar' && it.scope == 'test' }.each { a ->
    def dir = new File(target, "aars/${a.groupId}-${a.artifactId}-${a.version}")
    unpack(a.file, dir)
    addJar("${a.groupId}:${a.artifactId}", new File(dir, 'classes.jar'), 'test')
}
project.@artifacts = null

// 3. one res folder: app first, first definition wins; fixes for aapt1 and API 29's framework
def merged = new File(target, 'merged-res')
merged.deleteDir(); merged.mkdirs()
def dbf = DocumentBuilderFactory.newInstance()
def defined = [] as Set
def attrs = [] as Set
def writeXml = { doc, File out ->
    out.parentFile.mkdirs()
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out))
}
def mergeValues = { File src, File out ->
    def doc = dbf.newDocumentBuilder().parse(src)
    def root = doc.documentElement
    def qualifier = src.parentFile.name
    root.childNodes.collect { it }.findAll { it.nodeType == 1 }.each { el ->
        def type = el.tagName == 'item' && el.getAttribute('type') ? el.getAttribute('type') : el.tagName
        def name = el.getAttribute('name')
        if (el.tagName == 'id') { doc.renameNode(el, null, 'item'); el.setAttribute('type', 'id'); type = 'id' }
        if (type == 'attr') {
            if (name.startsWith('android:')) return root.removeChild(el)
            if (!attrs.add(name)) return root.removeChild(el)
        } else if (type == 'id' || type == 'declare-styleable') {
            if (!defined.add("$type/$name")) return root.removeChild(el)
        } else if (!defined.add("$qualifier/$type/$name")) {
            return root.removeChild(el)
        }
        el.getElementsByTagName('item').collect { it }.findAll { it.getAttribute('name') == 'android:lStar' }
                .each { it.parentNode.removeChild(it) }
        if (type == 'declare-styleable') {
            el.getElementsByTagName('attr').collect { it }.each { attr ->
                def attrName = attr.getAttribute('name')
                if (attrName == 'android:lStar') return el.removeChild(attr)
                def definition = attr.hasAttribute('format') || attr.getElementsByTagName('*').length > 0
                if (definition && (attrName.startsWith('android:') || !attrs.add(attrName))) {
                    attr.removeAttribute('format')
                    attr.childNodes.collect { it }.each { attr.removeChild(it) }
                }
            }
        }
    }
    writeXml(doc, out)
}
def sources = [new File(project.basedir, 'src/main/res')] + libs.collect { new File(it[0], 'res') }
sources.eachWithIndex { File res, int n ->
    res.listFiles()?.each { folder ->
        folder.listFiles()?.each { f ->
            def out = new File(merged, "${folder.name}/${n ? "lib${n}_" : ''}${f.name}")
            if (folder.name.startsWith('values')) return mergeValues(f, out)
            if (new File(merged, "${folder.name}/${f.name}").exists()) return
            out = new File(merged, "${folder.name}/${f.name}")
            out.parentFile.mkdirs()
            if (f.name.endsWith('.xml')) {
                out.text = f.getText('UTF-8').replace('"@id/', '"@+id/').replaceAll(/\s+android:lStar="[^"]*"/, '')
            } else {
                out.bytes = f.bytes
            }
        }
    }
}

// 4. aapt: the app's R and the resource apk, then each library's R from its R.txt
def gen = new File(target, 'generated-sources/r')
gen.deleteDir(); gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--non-constant-id', '--no-version-vectors', '--auto-add-overlay',
           '-M', "${project.basedir}/src/main/AndroidManifest.xml", '-I', props['android.framework'],
           '-S', merged.path, '-J', gen.path, '-F', new File(target, 'resources.ap_').path,
           '--output-text-symbols', target.path]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n$err")

def symbols = [:]
new File(target, 'R.txt').eachLine { line ->
    def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m) symbols["${m[0][2]}/${m[0][3]}"] = [m[0][1], m[0][4]]
}
def appPackage = new XmlSlurper().parse(new File(project.basedir, 'src/main/AndroidManifest.xml')).@package.toString()
libs.collect { it[1] }.unique().findAll { it != appPackage }.each { pkg ->
    def entries = [:].withDefault { [] }
    libs.findAll { it[1] == pkg }.each { lib ->
        def rtxt = new File(lib[0], 'R.txt')
        if (!rtxt.exists()) return
        rtxt.eachLine { line ->
            def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
            if (!m) return
            def (kind, type, name) = [m[0][1], m[0][2], m[0][3]]
            def value = symbols["$type/$name"]?.get(1)
            // an index for a stripped android: attribute points at an attribute no resource sets
            if (value == null && type == 'styleable' && kind == 'int') value = symbols["$type/${name.replace('_android_', '_')}"]?.get(1)
            if (value == null) value = kind == 'int' ? '0' : '{ }'
            entries[type] << "        public static $kind $name = ${value.replace('{', 'new int[] {')};"
        }
    }
    def out = new File(gen, pkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.text = "package $pkg;\n\npublic final class R {\n" + entries.collect { type, lines ->
        "    public static final class $type {\n${lines.unique().join('\n')}\n    }\n"
    }.join('') + "}\n"
}
project.addCompileSourceRoot(gen.path)

// 5. Robolectric reads these from the test classpath
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${project.basedir}/src/main/AndroidManifest.xml\n" +
        "android_resource_apk=${new File(target, 'resources.ap_').path}\n" +
        "android_custom_package=$appPackage\n"
