#!/usr/bin/env python3
"""Makes the R classes and the resource package with Debian's aapt (AAPT1).

Each AAR's res/ is taken out of target/aar and rewritten into a form AAPT1 reads (macros inlined,
<id>/percent-dimen forms, folders newer than the framework apk dropped, unknown framework
attributes dropped, forward @id references turned into @+id). Then one aapt run makes R for the
app and every library package into target/generated-sources/r and target/resources.ap_, and the
Robolectric test_config.properties points at them.
"""
import os, re, subprocess, sys, zipfile, shutil

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
framework = "/usr/share/android-framework-res/framework-res.apk"
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
gen = os.path.join(target, "generated-sources/r")
work = os.path.join(target, "aar-res")
ap = os.path.join(target, "resources.ap_")
# R packages whose R.java the first commit ships with fixed values: aapt does not write them.
kept_r = {"com.calmevo.video_core_av"}
# R packages the code imports, besides the manifest's own.
code_r = ["com.calmevo.app_configuration", "com.calmevo.video_sdk",
          "com.privator.android_audiosession", "com.calmevo.video"]


def known_framework_attrs():
    cache = os.path.join(target, "framework-attrs.txt")
    if not os.path.exists(cache):
        out = subprocess.run(["aapt", "dump", "resources", framework], capture_output=True,
                             text=True, check=True).stdout
        names = sorted(set(re.findall(r"spec resource 0x\w+ android:attr/(\w+)", out)))
        with open(cache, "w") as f:
            f.write("\n".join(names))
    return set(open(cache).read().split())


def newer_than_framework(folder):
    m = re.search(r"-v(\d+)(?:-|$)", folder)
    return m is not None and int(m.group(1)) > 29


# A framework attribute newer than the framework apk stands in a styleable as an app attribute of
# this prefix; the R field under the framework name is then added beside it (see alias_compat).
COMPAT = "fwcompat_"
unknown = set()


def rewrite_values(text, macros, attrs):
    text = re.sub(r"<macro name=\"[^\"]+\">.*?</macro>", "", text, flags=re.S)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id name=\"([^\"]+)\">\s*</id>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", r'<item name="\1" type="dimen">\2</item>', text)
    text = re.sub(r"<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", r'<attr name="\1"', text)
    text = re.sub(r"<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", r'<attr name="\1"', text)
    def compat(m):
        if m.group(1) in attrs:
            return m.group(0)
        unknown.add(m.group(1))
        return f'<attr name="{COMPAT}{m.group(1)}"/>'
    text = re.sub(r"<attr name=\"android:(\w+)\"\s*/>", compat, text)
    text = re.sub(r"<item name=\"android:(\w+)\">.*?</item>",
                  lambda m: "" if m.group(1) not in attrs else m.group(0), text, flags=re.S)
    return inline_macros(text, macros)


def inline_macros(text, macros):
    for _ in range(10):
        new = re.sub(r"@macro/(\w+)", lambda m: macros.get(m.group(1), m.group(0)), text)
        if new == text:
            break
        text = new
    return text


def rewrite_other(text, macros, attrs):
    text = text.replace('"@id/', '"@+id/')
    text = re.sub(r"\sandroid:(\w+)=\"[^\"]*\"",
                  lambda m: m.group(0) if m.group(1) in attrs else "", text)
    return inline_macros(text, macros)


def extract(aar, attrs):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        entries = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
        if not entries:
            return None
        pkg = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
        out = os.path.join(work, name)
        macros = {}
        for e in entries:
            if e.endswith(".xml") and e.split("/")[1].startswith("values"):
                for m, v in re.findall(r"<macro name=\"([^\"]+)\">(.*?)</macro>", z.read(e).decode("utf-8"), re.S):
                    macros[m] = v.strip()
        for e in entries:
            folder = e.split("/")[1]
            if newer_than_framework(folder):
                continue
            data = z.read(e)
            if e.endswith(".xml"):
                text = data.decode("utf-8")
                if folder.startswith("values"):
                    text = rewrite_values(text, macros, attrs)
                else:
                    text = rewrite_other(text, macros, attrs)
                data = text.encode("utf-8")
            path = os.path.join(out, e)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
    return pkg, os.path.join(out, "res")


def newest(path):
    times = [os.path.getmtime(path)]
    for folder, _, files in os.walk(path):
        times += [os.path.getmtime(os.path.join(folder, f)) for f in files]
    return max(times)


def alias_compat():
    field = re.compile(r"^(\s*public static (?:final )?int )(\w+?)_" + COMPAT + r"(\w+)(\s*=\s*\w+;)$", re.M)
    for folder, _, files in os.walk(gen):
        for name in files:
            path = os.path.join(folder, name)
            text = open(path).read()
            new = field.sub(lambda m: m.group(0) + "\n" + m.group(1) + m.group(2) + "_android_" + m.group(3) + m.group(4), text)
            if new != text:
                with open(path, "w") as f:
                    f.write(new)


def main():
    inputs = [manifest, os.path.join(base, "src/main/res"), os.path.join(target, "aar"), __file__]
    if os.path.exists(ap) and os.path.getmtime(ap) > max(newest(p) for p in inputs):
        return
    attrs = known_framework_attrs()
    shutil.rmtree(work, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    libs = []
    aar_dir = os.path.join(target, "aar")
    for aar in sorted(os.listdir(aar_dir)):
        if aar.endswith(".aar"):
            got = extract(os.path.join(aar_dir, aar), attrs)
            if got:
                libs.append(got)
    compat_res = os.path.join(work, "_fwcompat/res/values")
    os.makedirs(compat_res)
    with open(os.path.join(compat_res, "attrs.xml"), "w") as f:
        f.write("<resources>\n" + "".join(
            f'  <attr name="{COMPAT}{a}" format="reference|string|integer|boolean|color|float|dimension|fraction"/>\n'
            for a in sorted(unknown)) + "</resources>\n")
    libs.append(("", os.path.dirname(compat_res)))
    own = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    packages = [p for p, _ in libs if p] + code_r
    packages = sorted(set(p for p in packages if p != own and p not in kept_r))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-J", gen,
           "-M", manifest, "-S", os.path.join(base, "src/main/res")]
    for _, res in libs:
        cmd += ["-S", res]
    cmd += ["-I", framework, "--extra-packages", ":".join(packages), "-F", ap]
    subprocess.run(cmd, check=True)
    alias_compat()
    config = os.path.join(target, "test-classes/com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={ap}\nandroid_custom_package={own}\n")


if __name__ == "__main__":
    main()
