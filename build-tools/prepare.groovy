// Build step at generate-sources (run by gmavenplus from pom.xml):
// 1. puts each AAR's classes.jar on the class paths and unpacks its res/ for aapt, adapted where
//    Debian's aapt (API 29) can't read it as it comes;
// 2. links the app's and the libraries' resources with aapt: R classes and the resource apk that
//    Robolectric reads (com/android/tools/test_config.properties);
// 3. gives the compilers the first-commit sources less the exclude list of the pom.
import java.nio.file.*
import java.util.zip.*

def target = new File(project.build.directory)
def base = project.basedir
def aarRoot = new File(target, 'aar')
def frameworkApk = '/usr/share/android-framework-res/framework-res.apk'

// Names of the framework resources that API 29 has, by type ("attr/lStar")
def frameworkNames = new File(target, 'framework-resources.txt')
if (!frameworkNames.exists()) {
	target.mkdirs()
	def names = new TreeSet()
	"aapt dump resources $frameworkApk".execute().inputStream.eachLine { line ->
		def m = line =~ /spec resource 0x01\w+ android:(\w+)\/(\S+):/
		if (m.find()) names << (m.group(1) + '/' + m.group(2))
	}
	frameworkNames.text = names.join('\n')
}
def framework = frameworkNames.readLines() as Set
def hasFramework = { String type, String name -> framework.contains(type + '/' + name) }

def copyStream = { InputStream input, File out ->
	out.parentFile.mkdirs()
	out.withOutputStream { it << input }
}

// Writes the entries of the jars into one jar; the first of a name wins.
def mergeJars = { List<File> parts, File out ->
	def names = new HashSet()
	new ZipOutputStream(new FileOutputStream(out)).withCloseable { zipOut ->
		parts.each { part ->
			new ZipFile(part).withCloseable { zip ->
				zip.entries().each { e ->
					if (e.directory || !names.add(e.name)) return
					zipOut.putNextEntry(new ZipEntry(e.name))
					zipOut << zip.getInputStream(e)
					zipOut.closeEntry()
				}
			}
		}
	}
}

// Rewrites one values/*.xml or layout file of a library so that aapt 29 reads it.
def adaptXml = { File file, boolean values, Map macros ->
	def text = file.getText('UTF-8')
	def original = text
	if (values) {
		text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
		text = text.replaceAll(/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
		text = text.replaceAll(/(?s)<macro name="[^"]+">.*?<\/macro>/, '')
		// items and references that name framework resources API 29 lacks
		text = text.replaceAll(/(?s)<item name="android:(\w+)"[^>]*>.*?<\/item>/) { all, name ->
			hasFramework('attr', name) ? all : ''
		}
		text = text.replaceAll(/(?s)<item[^>]*>\s*[?@]android:(\w+)\/(\w+)\s*<\/item>/) { all, type, name ->
			hasFramework(type, name) ? all : ''
		}
		text = text.replaceAll(/(?s)<(color|dimen)\s+name="[^"]+">\s*@android:(\w+)\/(\w+)\s*<\/\1>/) { all, tag, type, name ->
			hasFramework(type, name) ? all : ''
		}
		// styleables: framework attrs redeclared with a format, repeated ones, and unknown ones
		text = text.replaceAll(/(?s)<declare-styleable[^>]*>.*?<\/declare-styleable>/) { block ->
			def seen = new HashSet()
			def attr = { all, name ->
				if (!seen.add(name)) return ''
				if (!hasFramework('attr', name)) return "<attr name=\"android_$name\" format=\"reference|string|integer|float|boolean|color|dimension|fraction\"/>".toString()
				return "<attr name=\"android:$name\"/>".toString()
			}
			block.replaceAll(/<attr\b[^>]*\bname="android:(\w+)"[^>]*\/>/, attr)
					.replaceAll(/(?s)<attr\b[^>]*\bname="android:(\w+)"[^>\/]*>.*?<\/attr>/, attr)
		}
	}
	else {
		text = text.replaceAll(/"@id\//, '"@+id/')
	}
	macros.each { name, value -> text = text.replace("@macro/$name", value) }
	text = text.replaceAll(/(?s)<[^<>]*"[?@]android:(\w+)\/(\w+)"[^<>]*\/>/) { all, type, name ->
		(type == 'id' || hasFramework(type, name)) ? all : ''
	}
	if (text != original) file.setText(text, 'UTF-8')
}

def adaptRes = { File res ->
	res.eachDir { dir ->
		def v = dir.name =~ /-v(\d+)$/
		if (v.find() && (v.group(1) as int) > 29) dir.deleteDir()
	}
	def macros = [:]
	res.eachDirMatch(~/values.*/) { dir ->
		dir.eachFileMatch(~/.*\.xml/) { f ->
			(f.getText('UTF-8') =~ /(?s)<macro name="([^"]+)">(.*?)<\/macro>/).each { all, name, value -> macros[name] = value.trim() }
		}
	}
	res.eachDir { dir ->
		dir.eachFileMatch(~/.*\.xml/) { f -> adaptXml(f, dir.name.startsWith('values'), macros) }
	}
}

// 1. AARs
def aarResDirs = []
def extraPackages = new LinkedHashSet(project.properties['app.extraRPackages'].split(/[\s,:]+/).findAll { it })
project.artifacts.findAll { it.type == 'aar' }.sort { it.id }.each { artifact ->
	def dir = new File(aarRoot, "${artifact.groupId}.${artifact.artifactId}")
	def jar = new File(dir, 'classes.jar')
	def stamp = new File(dir, '.unpacked-' + artifact.version)
	if (!stamp.exists()) {
		dir.deleteDir()
		dir.mkdirs()
		def libs = []
		new ZipFile(artifact.file).withCloseable { zip ->
			zip.entries().each { e ->
				if (e.directory) return
				if (e.name == 'classes.jar' || e.name == 'AndroidManifest.xml' || e.name == 'R.txt' || e.name.startsWith('res/')) {
					copyStream(zip.getInputStream(e), new File(dir, e.name))
				}
				else if (e.name ==~ /libs\/[^\/]+\.jar/) {
					def lib = new File(dir, e.name)
					copyStream(zip.getInputStream(e), lib)
					libs << lib
				}
			}
		}
		if (!jar.exists()) {
			new ZipOutputStream(new FileOutputStream(jar)).close()
		}
		if (libs) {
			def merged = new File(dir, 'merged.jar')
			mergeJars([jar] + libs, merged)
			Files.move(merged.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING)
		}
		def res = new File(dir, 'res')
		if (res.exists()) adaptRes(res)
		stamp.text = ''
	}
	artifact.file = jar
	artifact.artifactHandler.addedToClasspath = true
	def res = new File(dir, 'res')
	if (res.exists()) aarResDirs << res
	def rTxt = new File(dir, 'R.txt')
	def manifest = new File(dir, 'AndroidManifest.xml')
	if (rTxt.exists() && rTxt.length() > 0 && manifest.exists()) {
		def m = manifest.text =~ /package="([^"]+)"/
		if (m.find()) extraPackages << m.group(1)
	}
}

// 2. aapt: R classes and the resource apk
def rDir = new File(target, 'generated-sources/r')
def resApk = new File(target, 'resources.ap_')
def appRes = new File(base, 'src/main/res')
def assets = new File(base, 'src/main/assets')
def manifestFile = new File(base, 'src/main/AndroidManifest.xml')
def newest = { File f ->
	long t = f.exists() ? f.lastModified() : 0
	if (f.directory) f.eachFileRecurse { t = Math.max(t, it.lastModified()) }
	t
}
long inputs = [appRes, assets, manifestFile].collect { newest(it) }.max()
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
		'-M', manifestFile.path, '-I', frameworkApk, '-S', appRes.path]
aarResDirs.each { command += ['-S', it.path] }
if (assets.exists()) command += ['-A', assets.path]
command += ['-J', rDir.path, '-F', resApk.path, '--custom-package', project.properties['app.package'],
		'--extra-packages', extraPackages.join(':')]
def lastCommand = new File(target, 'aapt-command.txt')
if (!resApk.exists() || resApk.lastModified() < inputs || !rDir.exists() || !lastCommand.exists() || lastCommand.text != command.join(' ')) {
	rDir.deleteDir()
	rDir.mkdirs()
	lastCommand.delete()
	def process = command.execute()
	def errors = new StringBuffer()
	process.consumeProcessOutput(errors, errors)
	if (process.waitFor() != 0) {
		resApk.delete()
		throw new IllegalStateException('aapt failed:\n' + errors)
	}
	lastCommand.text = command.join(' ')
}
// the R classes change only with the resources: compiled here once into a jar on the class paths
def rJar = new File(target, 'r.jar')
if (!rJar.exists() || rJar.lastModified() < resApk.lastModified()) {
	def rClasses = new File(target, 'r-classes')
	rClasses.deleteDir()
	rClasses.mkdirs()
	def sources = []
	rDir.eachFileRecurse { if (it.name.endsWith('.java')) sources << it.path }
	def javac = javax.tools.ToolProvider.systemJavaCompiler
	if (javac.run(null, null, null, *(['--release', '17', '-nowarn', '-d', rClasses.path] + sources)) != 0) {
		throw new IllegalStateException('R classes did not compile')
	}
	def jarTmp = new File(target, 'r.jar.tmp')
	new ZipOutputStream(new FileOutputStream(jarTmp)).withCloseable { out ->
		def root = rClasses.toPath()
		Files.walk(root).filter { Files.isRegularFile(it) }.each { Path f ->
			out.putNextEntry(new ZipEntry(root.relativize(f).toString().replace('\\', '/')))
			out << f.toFile().bytes
			out.closeEntry()
		}
	}
	Files.move(jarTmp.toPath(), rJar.toPath(), StandardCopyOption.REPLACE_EXISTING)
}
// Maven keeps no artifact that a build step adds, so the R classes ride in one AAR's jar
def carrier = project.artifacts.find { it.type == 'aar' && it.scope == 'compile' && it.artifactId == 'core' }
def carrierJar = new File(carrier.file.parentFile, 'classes-and-r.jar')
if (!carrierJar.exists() || carrierJar.lastModified() < rJar.lastModified()) {
	mergeJars([carrier.file, rJar], carrierJar)
}
carrier.file = carrierJar

def testConfig = new File(target, 'test-classes/com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
testConfig.text = """android_resource_apk=${resApk.path}
android_merged_manifest=${manifestFile.path}
android_custom_package=${project.properties['app.package']}
"""

// 3. sources less the exclude list
def excludes = project.properties['build.excludes'].readLines()*.trim().findAll { it && !it.startsWith('#') }
def javaRoot = new File(base, 'src/main/java').toPath()
def filtered = new File(target, 'filtered-src')
filtered.deleteDir()
Files.walk(javaRoot).filter { Files.isRegularFile(it) }.each { Path file ->
	def path = javaRoot.relativize(file).toString().replace('\\', '/')
	if (excludes.any { it.endsWith('/') ? path.startsWith(it) : path == it }) return
	def link = filtered.toPath().resolve(path)
	Files.createDirectories(link.parent)
	Files.createSymbolicLink(link, file.toAbsolutePath())
}

// stand-ins for outside code: each folder in stubs/ is a source root; the server replacement is
// started by the tests (and by hand, see README), so it goes with the test sources
def stubs = new File(base, 'stubs')
if (stubs.exists()) stubs.eachDir { dir ->
	if (dir.name == 'server') project.addTestCompileSourceRoot(dir.path)
	else project.addCompileSourceRoot(dir.path)
}
new File(target, 'classpath.txt').text = project.testClasspathElements.join(File.pathSeparator)
