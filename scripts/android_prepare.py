#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts the AARs' classes on the class path, compiles
src/main/res with Debian's aapt into target/resources.ap_ and R classes for the app and each library
package, and writes the Robolectric test config that loads that APK."""
import glob, os, re, shutil, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
APP_PACKAGE = "com.valtavo.lib"
# Resource order for aapt: the first -S wins, so dependents come before their dependencies.
ORDER = ["material", "appcompat", "appcompat-resources", "constraintlayout", "drawerlayout",
         "recyclerview", "coordinatorlayout", "cardview", "viewpager2", "transition", "fragment",
         "activity", "billing", "play-services-base", "play-services-basement", "core"]


# Framework attributes newer than Debian's framework-res (API 29), used by newer libraries: aapt cannot
# compile them, so their styleable entries go; the library's R field for one reads the entry of the attribute
# of the same name that the library declares itself (androidx.core reads lStar from either).
NEWER_FRAMEWORK_ATTRS = ["lStar"]

# Libraries built on the old support library, with the AndroidX packages their classes now have.
JETIFY = {b"android/support/v4/app/": b"androidx/fragment/app/",
          b"android/support/v7/app/": b"androidx/appcompat/app/"}


def jetify(data):
    """Rewrites the support-library class names in one class file's constant pool to AndroidX."""
    count, pos, out = int.from_bytes(data[8:10], "big"), 10, bytearray(data[:10])
    index = 1
    while index < count:
        tag = data[pos]
        if tag == 1:
            length = int.from_bytes(data[pos + 1:pos + 3], "big")
            text = data[pos + 3:pos + 3 + length]
            for old, new in JETIFY.items():
                text = text.replace(old, new)
            out += bytes([1]) + len(text).to_bytes(2, "big") + text
            pos += 3 + length
        else:
            size = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3,
                    17: 5, 18: 5, 19: 3, 20: 3}[tag]
            out += data[pos:pos + size]
            pos += size
            index += 1 if tag in (5, 6) else 0
        index += 1
    return bytes(out + data[pos:])


def stand_ins():
    """The classes that stubs/ defines in Java files: a stand-in replaces the library's class of that
    name (the library's GoBackend, say, which needs a device's native library), so it is not unpacked."""
    names = set()
    for source in glob.glob(os.path.join(ROOT, "stubs", "**", "*.java"), recursive=True):
        names.add(os.path.relpath(source, os.path.join(ROOT, "stubs"))[:-len(".java")].replace(os.sep, "/"))
    return names


STAND_INS = stand_ins()


def unzip_classes(aar, dest, unpacked):
    with zipfile.ZipFile(aar) as z:
        z.extractall(unpacked)
    jars = [os.path.join(unpacked, "classes.jar")] + glob.glob(os.path.join(unpacked, "libs", "*.jar"))
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for name in z.namelist():
                    # Kotlin reads a library's top-level functions through its .kotlin_module.
                    if name.startswith("META-INF/") and not name.endswith(".kotlin_module"):
                        continue
                    if name.endswith(".class") and name[:-len(".class")].split("$")[0] in STAND_INS:
                        continue
                    if "dagger-android-support" in aar and name.endswith(".class"):
                        path = os.path.join(dest, name)
                        os.makedirs(os.path.dirname(path), exist_ok=True)
                        open(path, "wb").write(jetify(z.read(name)))
                    else:
                        z.extract(name, dest)


def fix_res(res):
    """Rewrites what aapt v1 cannot read in newer library resources."""
    for d in glob.glob(os.path.join(res, "*")):
        m = re.search(r"-v(\d+)(?:$|-)", os.path.basename(d))
        if m and int(m.group(1)) > 29:
            shutil.rmtree(d)
    for xml in glob.glob(os.path.join(res, "values*", "*.xml")):
        text = open(xml, encoding="utf-8").read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe_attrs, new, flags=re.S)
        for attr in NEWER_FRAMEWORK_ATTRS:
            new = re.sub(r'\s*<attr name="android:%s"\s*/>' % attr, "", new)
        if new != text:
            open(xml, "w", encoding="utf-8").write(new)


def dedupe_attrs(match):
    seen, out = set(), []
    for line in match.group(0).split("\n"):
        m = re.search(r'<attr\b[^>]*?name="([^"]+)"', line)
        if m and m.group(1) in seen and line.rstrip().endswith("/>"):
            continue
        if m:
            seen.add(m.group(1))
            if m.group(1).startswith("android:"):
                line = re.sub(r'\s+format="[^"]*"', "", line)
        out.append(line)
    return "\n".join(out)


def referenced_ids(res_dirs):
    """ids that library layouts reference with @id/: aapt v1 needs them declared before the use."""
    used = set()
    for res in res_dirs:
        for xml in glob.glob(os.path.join(res, "*", "*.xml")):
            used.update(re.findall(r'"@id/([\w.]+)"', open(xml, encoding="utf-8", errors="replace").read()))
    return sorted(used)


def parse_rtxt(path):
    entries = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            entries[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return entries


def write_r(package, names, app, out):
    types = {}
    for (rtype, name) in names:
        if (rtype, name) in app:
            types.setdefault(rtype, []).append((name,) + app[(rtype, name)])
        for attr in NEWER_FRAMEWORK_ATTRS:
            own = name.replace("_android_" + attr, "_" + attr)
            if rtype == "styleable" and name.endswith("_android_" + attr) and (rtype, own) in app:
                types.setdefault(rtype, []).append((name,) + app[(rtype, own)])
    lines = ["package %s;" % package, "public final class R {"]
    for rtype in sorted(types):
        lines.append("  public static final class %s {" % rtype)
        for name, jtype, value in sorted(types[rtype]):
            if jtype == "int[]":
                value = "{ %s }" % value.strip("{} ")
            lines.append("    public static final %s %s = %s;" % (jtype, name, value))
        lines.append("  }")
    lines.append("}")
    path = os.path.join(out, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w", encoding="utf-8").write("\n".join(lines) + "\n")


def merge_manifest(libs):
    """Writes the app's manifest with the Firebase component registrars that its libraries declare (the
    meta-data of their ComponentDiscoveryService, which Android's manifest merger joins into one service), so
    that FirebaseApp finds Crashlytics and the others as it does on a device. Returns its path."""
    entries = []
    for unpacked in libs.values():
        manifest = os.path.join(unpacked, "AndroidManifest.xml")
        if os.path.exists(manifest):
            for name in re.findall(r'android:name="(com\.google\.firebase\.components:[^"]+)"',
                                   open(manifest, encoding="utf-8").read()):
                if name not in entries:
                    entries.append(name)
    text = open(MANIFEST, encoding="utf-8").read()
    if entries:
        service = ('        <service android:name="com.google.firebase.components.ComponentDiscoveryService"'
                   ' android:exported="false">\n%s        </service>\n' % "".join(
                       '            <meta-data android:name="%s"'
                       ' android:value="com.google.firebase.components.ComponentRegistrar"/>\n' % e
                       for e in sorted(entries)))
        text = text.replace("</application>", service + "    </application>", 1)
    merged = os.path.join(T, "AndroidManifest.xml")
    open(merged, "w", encoding="utf-8").write(text)
    return merged


def main():
    classes, test_classes = os.path.join(T, "classes"), os.path.join(T, "test-classes")
    gen, aar_root = os.path.join(T, "generated-sources", "r"), os.path.join(T, "aar")
    for d in (gen, aar_root):
        shutil.rmtree(d, ignore_errors=True)
    for d in (classes, test_classes, gen, aar_root):
        os.makedirs(d, exist_ok=True)
    libs = {}
    for aar in sorted(glob.glob(os.path.join(T, "aars", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        unpacked = os.path.join(aar_root, name)
        unzip_classes(aar, classes, unpacked)
        libs[name] = unpacked
    main_names = set(os.path.basename(a) for a in glob.glob(os.path.join(T, "aars", "*.aar")))
    for aar in sorted(glob.glob(os.path.join(T, "aars-test", "*.aar"))):
        if os.path.basename(aar) not in main_names:
            unzip_classes(aar, test_classes, os.path.join(aar_root, "test-" + os.path.basename(aar)[:-4]))

    def rank(name):
        base = re.sub(r"-\d[\w.]*$", "", name)
        return (ORDER.index(base) if base in ORDER else len(ORDER) - 1, name)

    merged_manifest = merge_manifest(libs)
    args = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", merged_manifest, "-I", FRAMEWORK,
            "-S", os.path.join(ROOT, "src/main/res")]
    for name in sorted(libs, key=rank):
        res = os.path.join(libs[name], "res")
        if os.path.isdir(res) and os.listdir(res):
            fix_res(res)
            args += ["-S", res]
    ids = os.path.join(T, "gen-res", "values")
    os.makedirs(ids, exist_ok=True)
    open(os.path.join(ids, "ids.xml"), "w", encoding="utf-8").write(
        "<resources>\n%s</resources>\n" % "".join('  <item type="id" name="%s"/>\n' % i for i in
                                               referenced_ids(args[10::2])))
    # The build id that the Crashlytics Gradle plugin writes into an app's resources; Crashlytics refuses to
    # start without one (a build whose mapping file is not uploaded gets this all-zero id).
    open(os.path.join(ids, "crashlytics.xml"), "w", encoding="utf-8").write(
        '<resources>\n  <string name="com.google.firebase.crashlytics.mapping_file_id" translatable="false">'
        '00000000000000000000000000000000</string>\n</resources>\n')
    args += ["-S", os.path.dirname(ids)]
    assets = os.path.join(ROOT, "src/main/assets")
    if os.path.isdir(assets):
        args += ["-A", assets]
    rtxt = os.path.join(T, "rtxt")
    os.makedirs(rtxt, exist_ok=True)
    apk = os.path.join(T, "resources.ap_")
    subprocess.run(args + ["-J", gen, "-F", apk, "--output-text-symbols", rtxt], check=True)

    app = parse_rtxt(os.path.join(rtxt, "R.txt"))
    done = {APP_PACKAGE}
    for name, unpacked in libs.items():
        manifest = os.path.join(unpacked, "AndroidManifest.xml")
        lib_rtxt = os.path.join(unpacked, "R.txt")
        if not (os.path.exists(manifest) and os.path.exists(lib_rtxt)):
            continue
        package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
        if package in done:
            continue
        done.add(package)
        names = parse_rtxt(lib_rtxt).keys()
        if names:
            write_r(package, names, app, gen)

    config = os.path.join(test_classes, "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    open(config, "w", encoding="utf-8").write(
        "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
        % (merged_manifest, apk, APP_PACKAGE))


if __name__ == "__main__":
    main()
