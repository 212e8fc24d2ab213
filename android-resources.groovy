// Android resources without Gradle or the Android SDK. Runs in generate-sources (gmavenplus-plugin, goal execute;
// `project` and `log` are bound). For every AAR among the project's resolved dependencies (direct and transitive):
//   1. unpack it into target/aars/<groupId>-<artifactId>-<version>/
//   2. unpack its classes.jar (and libs/*.jar) into target/classes (test-scope AARs: target/test-classes),
//      which is how javac, kotlinc and surefire see AAR classes (plain Maven does not put .aar files on a classpath)
//   3. rewrite the aapt2-only syntax in its res/ that Debian's aapt (v1) rejects (see `sanitize`)
//   4. collect its res/ folder and its package name (AndroidManifest.xml)
// Then run aapt once over the app's and all libraries' resources, which writes
//   - R.java for the app and for every library package (--extra-packages) into ${r.dir}, added as a source root
//   - ${resources.apk}: compiled resources, binary manifest and assets, which Robolectric loads
// and write target/test-classes/com/android/tools/test_config.properties, which tells Robolectric where it is.
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory

String prop(String name) { project.properties.getProperty(name) }

File basedir = project.basedir
File classesDir = new File(project.build.outputDirectory)
File testClassesDir = new File(project.build.testOutputDirectory)
File aarsDir = new File(project.build.directory, 'aars')
File rDir = new File(prop('r.dir'))
File resourcesApk = new File(prop('resources.apk'))
File manifest = new File(basedir, 'src/main/AndroidManifest.xml')
File appRes = new File(basedir, 'src/main/res')
File assets = new File(basedir, 'src/main/assets')

void unzip(File zip, File dest, Closure<Boolean> accept) {
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { entry ->
            if (entry.directory || !accept(entry.name)) return
            File out = new File(dest, entry.name)
            out.parentFile.mkdirs()
            out.withOutputStream { os -> zf.getInputStream(entry).withCloseable { os << it } }
        }
    }
}

// aapt v1 rejects some things that AGP/aapt2 accept in AAR resources; rewrite them (first four: same meaning):
//   values*/ <id name="x"/>                                     -> <item type="id" name="x"/>
//   values*/ <attr format="float" name="android:alpha"/> (in a declare-styleable) -> <attr name="android:alpha"/>
//   values*/ <dimen name="x">30%</dimen>                        -> <item type="dimen" format="fraction" name="x">30%</item>
//   other XML: "@id/x" used before the "@+id/x" that defines it  -> "@+id/x"
//   values*/ <attr name="android:lStar"/> (androidx.core >= 1.7.0; lStar is API 31, unknown to the API-29
//            framework-res) -> <attr name="android_lStar" format="float"/>: a local attr whose R field keeps the
//            name ColorStateListItem_android_lStar that core's compiled code reads; it is never set, so core
//            falls back to app:lStar.
void sanitize(File res) {
    res.eachDir { File typeDir ->
        boolean values = typeDir.name.startsWith('values')
        typeDir.eachFileMatch(~/.*\.xml/) { File xml ->
            String text = xml.getText('UTF-8')
            String fixed = values
                ? text.replaceAll(/<id(\s+name="[^"]*")\s*\/>/, '<item type="id"$1/>')
                      .replaceAll(/<id(\s+name="[^"]*")\s*>\s*<\/id>/, '<item type="id"$1/>')
                      .replaceAll(/<attr\s+format="[^"]*"\s+(name="android:[^"]*")/, '<attr $1')
                      .replaceAll(/<attr\s+(name="android:[^"]*")\s+format="[^"]*"/, '<attr $1')
                      .replaceAll(/<dimen(\s+name="[^"]*")>([-0-9.]+%p?)<\/dimen>/, '<item type="dimen" format="fraction"$1>$2</item>')
                      .replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
                : text.replace('"@id/', '"@+id/')
            if (fixed != text) xml.setText(fixed, 'UTF-8')
        }
    }
}

List<File> libResDirs = []
Set<String> libPackages = new LinkedHashSet<>()
project.artifacts.findAll { it.type == 'aar' }.each { aar ->
    boolean testOnly = aar.scope == 'test'
    File dir = new File(aarsDir, "${aar.groupId}-${aar.artifactId}-${aar.version}")
    if (!dir.exists()) unzip(aar.file, dir) { true }
    List<File> jars = [new File(dir, 'classes.jar')]
    File libs = new File(dir, 'libs')
    if (libs.directory) jars.addAll(libs.listFiles().findAll { it.name.endsWith('.jar') })
    jars.findAll { it.file }.each { jar ->
        unzip(jar, testOnly ? testClassesDir : classesDir) { String name ->
            !name.equalsIgnoreCase('META-INF/MANIFEST.MF') && !name.endsWith('module-info.class')
        }
    }
    if (testOnly) return
    File res = new File(dir, 'res')
    if (res.directory && res.list().length > 0) {
        sanitize(res)
        libResDirs << res
    }
    String pkg = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(dir, 'AndroidManifest.xml')).documentElement.getAttribute('package')
    if (pkg) libPackages << pkg
}

// Order of -S: the app first, then the libraries in Maven's resolution order; the first definition wins.
rDir.mkdirs()
List<String> cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                    '-M', manifest.path, '-S', appRes.path]
libResDirs.each { cmd += ['-S', it.path] }
if (assets.directory) cmd += ['-A', assets.path]
cmd += ['-I', prop('aapt.framework'),
        '-J', rDir.path,
        '--extra-packages', libPackages.join(':'),
        '-F', resourcesApk.path]
log.info("aapt: ${libResDirs.size()} library res folders, R.java for ${libPackages.size()} library packages")
log.debug(cmd.join(' '))
Process proc = cmd.execute()
proc.waitForProcessOutput(System.out, System.err)
if (proc.exitValue() != 0) {
    throw new org.apache.maven.plugin.MojoExecutionException("aapt failed (exit ${proc.exitValue()}): ${cmd.join(' ')}")
}
project.addCompileSourceRoot(rDir.path)
project.addCompileSourceRoot(new File(basedir, 'stubs').path)

File testConfig = new File(testClassesDir, 'com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
testConfig.text = """\
android_merged_manifest=${manifest.path}
android_resource_apk=${resourcesApk.path}
android_custom_package=${prop('app.package')}
"""
