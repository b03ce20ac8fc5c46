#!/usr/bin/env python3
"""generate-sources step (run by pom.xml): unpacks the aars (classes into target/classes), rewrites their resources
for Debian's aapt (aapt1, framework API 29), merges the manifests, runs aapt for R and target/resources.ap_,
compiles R into target/classes and writes Robolectric's test_config.properties. Skips work already done.
Usage: python3 build/gen.py <android-all jar>"""
import glob, hashlib, json, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = ROOT + '/target'; G = T + '/gen'; CLS = T + '/classes'
FW = '/usr/share/android-framework-res/framework-res.apk'
PKG = 'com.sagacom.lazer1033'; OWN_EXTRA = ['com.quavaren.wallaby']
A = 'http://schemas.android.com/apk/res/android'; TOOLS = 'http://schemas.android.com/tools'
ET.register_namespace('android', A); ET.register_namespace('tools', TOOLS)

def run(cmd, **kw):
    r = subprocess.run(cmd, capture_output=True, text=True, **kw)
    if r.returncode: sys.exit('FAILED: %s\n%s%s' % (' '.join(cmd)[:300], r.stdout[-6000:], r.stderr[-6000:]))
    return r.stdout

def fw_attrs():  # public android: attributes of the framework-res.apk aapt builds against
    f = G + '/fw-attrs.txt'
    if not os.path.exists(f):
        out = run(['aapt', 'dump', 'resources', FW])
        open(f, 'w').write('\n'.join(re.findall(r'spec resource 0x\w+ android:attr/(\w+): flags=0x40000000', out)))
    return set(open(f).read().split())

def new_attr_ids(jar):  # android.R$attr ids of the SDK Robolectric runs
    f = G + '/sdk-attrs.json'
    if not os.path.exists(f):
        out = run(['javap', '-constants', '-cp', jar, 'android.R$attr'])
        json.dump({m[0]: int(m[1]) for m in re.findall(r'int (\w+) = (-?\d+);', out)}, open(f, 'w'))
    return json.load(open(f))

def extract_jar(src):
    with zipfile.ZipFile(src) as z:
        for n in z.namelist():
            if n.endswith('/') or n.endswith('module-info.class') or n.startswith('META-INF/versions/') \
                    or re.match(r'META-INF/[^/]+\.(SF|RSA|DSA|EC)$', n): continue
            p = os.path.join(CLS, n); os.makedirs(os.path.dirname(p), exist_ok=True)
            with open(p, 'wb') as o: o.write(z.read(n))

def normalise(src, dst, known, macros, dropped):
    for d in sorted(os.listdir(src)):
        if any(int(q[1:]) >= 30 for q in d.split('-')[1:] if re.fullmatch(r'v\d+', q)): continue
        os.makedirs(dst + '/' + d)
        for f in os.listdir(src + '/' + d):
            s, o = src + '/' + d + '/' + f, dst + '/' + d + '/' + f
            if not f.endswith('.xml'): shutil.copy(s, o); continue
            x = open(s, encoding='utf-8').read()
            x = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], x)
            x = re.sub(r'android:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in known else '', x)
            if d.startswith('values'):
                x = re.sub(r'<macro name="\w+">[^<]*</macro>', '', x)
                x = re.sub(r'<id name="(\w+)"\s*/>', r'<item type="id" name="\1"/>', x)
                x = re.sub(r'<dimen name="(\w+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', x)
                x = re.sub(r'<item name="android:(\w+)"[^>]*?(/>|>.*?</item>)', lambda m: m.group(0) if m.group(1) in known else '', x, flags=re.S)
                def styleable(m):
                    def attr(a):
                        if a.group(1) not in known: dropped.append((m.group(1), a.group(1))); return ''
                        return '<attr name="android:%s"/>' % a.group(1)
                    return re.sub(r'<attr [^>]*?name="android:(\w+)"[^>]*/>', attr, m.group(0))
                x = re.sub(r'<declare-styleable name="(\w+)".*?</declare-styleable>', styleable, x, flags=re.S)
            elif d.startswith('layout'):
                x = x.replace('"@id/', '"@+id/')
            open(o, 'w', encoding='utf-8').write(x)

def unpack_aars(known):
    aars = sorted(glob.glob(T + '/aars/*.aar')); macros = {}
    todo = [a for a in aars if not os.path.exists(G + '/aar/' + os.path.basename(a)[:-4] + '/.done')]
    for a in aars if todo else []:
        with zipfile.ZipFile(a) as z:
            for n in z.namelist():
                if n.startswith('res/values') and n.endswith('.xml'):
                    macros.update(re.findall(r'<macro name="(\w+)">([^<]*)</macro>', z.read(n).decode()))
    for a in todo:
        d = G + '/aar/' + os.path.basename(a)[:-4]
        shutil.rmtree(d, ignore_errors=True); os.makedirs(d)
        with zipfile.ZipFile(a) as z: z.extractall(d)
        for j in [d + '/classes.jar'] + glob.glob(d + '/libs/*.jar'):
            if os.path.exists(j): extract_jar(j)
        dropped = []
        if os.path.isdir(d + '/res'): normalise(d + '/res', d + '/res-n', known, macros, dropped)
        json.dump(dropped, open(d + '/dropped.json', 'w')); open(d + '/.done', 'w').close()
    return [G + '/aar/' + os.path.basename(a)[:-4] for a in aars]

def merge_manifests(dirs):
    q = lambda n: '{%s}%s' % (A, n)
    app_m = ET.parse(ROOT + '/src/main/AndroidManifest.xml').getroot()
    app = app_m.find('application')
    perms = {e.get(q('name')) for e in app_m.findall('uses-permission')}
    comps = {e.get(q('name')): e for e in app}
    for d in dirs:
        m = ET.fromstring(open(d + '/AndroidManifest.xml', encoding='utf-8').read().replace('${applicationId}', PKG))
        pkg = m.get('package')
        for p in m.findall('uses-permission'):
            if p.get(q('name')) not in perms: perms.add(p.get(q('name'))); app_m.insert(0, p)
        for c in (m.find('application') if m.find('application') is not None else []):
            if c.get('{%s}node' % TOOLS) == 'remove': continue
            n = c.get(q('name'))
            if n and n.startswith('.'): n = pkg + n; c.set(q('name'), n)
            if n not in comps: comps[n] = c; app.append(c)
            elif c.tag == comps[n].tag:
                have = {e.get(q('name')) for e in comps[n]}
                comps[n].extend(e for e in c if e.get(q('name')) is None or e.get(q('name')) not in have)
    for e in app_m.iter():
        for k in [k for k in e.attrib if k.startswith('{%s}' % TOOLS)]: del e.attrib[k]
    ET.ElementTree(app_m).write(G + '/AndroidManifest.xml', encoding='utf-8', xml_declaration=True)

def put_back_styleables(rdir, dropped, ids):
    add = {}
    for s, a in dropped:
        if a in ids: add.setdefault(s, set()).add(a)
    def fix(text):  # aapt writes each styleable's int[] and then its index fields
        lines = text.split('\n'); out = []; i = 0
        while i < len(lines):
            m = re.match(r'        public static final int\[\] (\w+) = \{$', lines[i])
            if not m or m.group(1) not in add: out.append(lines[i]); i += 1; continue
            name = m.group(1); j = i + 1
            while not lines[j].strip().startswith('};'): j += 1
            vals = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', ' '.join(lines[i + 1:j]))]
            k = j + 1
            while k < len(lines) and lines[k] != '    }' and not lines[k].startswith('        public static final int[] '): k += 1
            seg = lines[j + 1:k]; fre = r'(public static (?:final )?int ' + name + r'_(\w+) = )(\d+);'
            fields = {int(n): f for _, f, n in re.findall(fre, '\n'.join(seg))}
            new = [(ids[a], 'android_' + a) for a in sorted(add[name]) if 'android_' + a not in fields.values()]
            entries = sorted([(v, fields.get(n)) for n, v in enumerate(vals)] + new, key=lambda e: e[0])
            pos = {f: n for n, (_, f) in enumerate(entries) if f}
            out += [lines[i], '            ' + ', '.join('0x%08x' % v for v, _ in entries), lines[j]]
            out += ['        public static int %s_%s = %d;' % (name, f, pos[f]) for _, f in new]
            out += [re.sub(fre, lambda x: '%s%d;' % (x.group(1), pos[x.group(2)]), l) for l in seg]; i = k
        return '\n'.join(out)
    for f in glob.glob(rdir + '/**/R.java', recursive=True):
        text = fix(open(f).read()); open(f, 'w').write(text)

def main():
    os.makedirs(G, exist_ok=True); os.makedirs(CLS, exist_ok=True)
    known = fw_attrs(); dirs = unpack_aars(known)
    res = [ROOT + '/src/main/res'] if os.path.isdir(ROOT + '/src/main/res') else []
    inputs = [ROOT + '/src/main/AndroidManifest.xml', os.path.abspath(__file__)] + dirs
    for r in res + [ROOT + '/src/main/assets']:
        for p, _, fs in os.walk(r): inputs += [p + '/' + f for f in fs]
    h = hashlib.sha1('\n'.join('%s %s' % (f, os.path.getmtime(f)) for f in sorted(inputs)).encode()).hexdigest()
    if os.path.exists(G + '/aapt.stamp') and open(G + '/aapt.stamp').read() == h: return
    merge_manifests(dirs)
    shutil.rmtree(G + '/assets', ignore_errors=True); os.makedirs(G + '/assets')
    for a in [ROOT + '/src/main/assets'] + [d + '/assets' for d in dirs]:
        if os.path.isdir(a): shutil.copytree(a, G + '/assets', dirs_exist_ok=True)
    extra = list(OWN_EXTRA); dropped = []
    for d in dirs:
        dropped += json.load(open(d + '/dropped.json'))
        if os.path.exists(d + '/R.txt') and os.path.getsize(d + '/R.txt') and os.path.isdir(d + '/res-n'):
            p = ET.parse(d + '/AndroidManifest.xml').getroot().get('package')
            if p not in extra and p != PKG: extra.append(p)
    rdir = G + '/r-src'; shutil.rmtree(rdir, ignore_errors=True); os.makedirs(rdir)
    target_sdk = ET.parse(G + '/AndroidManifest.xml').getroot().find('uses-sdk').get('{%s}targetSdkVersion' % A)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '--non-constant-id',
           '-M', G + '/AndroidManifest.xml', '-A', G + '/assets', '-I', FW, '-J', rdir, '-F', T + '/resources.ap_',
           '--custom-package', PKG, '--extra-packages', ':'.join(extra), '--min-sdk-version', '23',
           '--target-sdk-version', target_sdk]
    for r in res + [d + '/res-n' for d in dirs if os.path.isdir(d + '/res-n')]: cmd += ['-S', r]
    run(cmd)
    put_back_styleables(rdir, dropped, new_attr_ids(sys.argv[1]))
    run(['javac', '-J-Xmx2g', '-nowarn', '-g:none', '-implicit:none', '--release', '17', '-d', CLS]
        + glob.glob(rdir + '/**/R.java', recursive=True))
    cfg = G + '/test-res/com/android/tools'; os.makedirs(cfg, exist_ok=True)
    open(cfg + '/test_config.properties', 'w').write('android_merged_manifest=%s/AndroidManifest.xml\n'
        'android_resource_apk=%s/resources.ap_\nandroid_custom_package=%s\n' % (G, T, PKG))
    open(G + '/aapt.stamp', 'w').write(h)

main()
