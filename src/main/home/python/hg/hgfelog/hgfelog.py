# Mercurial extension used by the repository scanner (HgCommandBuilder.createFeLogCommand and
# createListFileRevsCommand). It is loaded with --config extensions.felog=<this file>.
#
# hg felog REV [-p] [-m]   prints one changeset as prefixed lines, read by HgChangeParser:
#   C:<node> R:<rev> B:<branch> A:<user> D:<unixtime>.0<offset> T:<tags> M:<description line>...
#   P:<parent nodes>, then for each changed file:
#   F:<path> [FR:<node of the changeset that made this file revision>] FT:<A|M|R>
#   [FM:<parent the merged file was taken from>] [FE:<node of the file revision it replaced>]
#   FS:<size> FF:<flags> FB:<true|false> [FP0:<node> <path>] [FP1:<node> <path>]
#   FD:<git diff line>...
# hg feparents REV   prints "<rev>:<node> <path>" for every file of the manifest of REV, naming
#   the changeset that made the file revision present there; read by HgClientManifestDAO.

from mercurial import patch, registrar, scmutil
from mercurial.node import hex, nullid

try:
    from mercurial.utils import stringutil
    _binary = stringutil.binary
except ImportError:
    from mercurial import util
    _binary = util.binary

cmdtable = {}
command = registrar.command(cmdtable)


def _linknode(repo, fctx):
    return hex(repo[fctx.linkrev()].node())


def _fileparent(repo, fctx):
    """The changeset and path of the file revision fctx was made from, or None."""
    copied = fctx.renamed()
    if copied:
        path, filenode = copied
        src = repo.file(path)
        return hex(repo[src.linkrev(src.rev(filenode))].node()), path
    return None


def _write_diff(ui, repo, ctx, base, paths):
    # no context lines: the scanner counts the lines of each hunk as changed lines
    opts = patch.diffallopts(ui, {b'git': True, b'unified': b'0'})
    match = scmutil.matchfiles(repo, paths)
    for chunk in patch.diff(repo, base.node(), ctx.node(), match=match, opts=opts):
        for line in chunk.splitlines():
            ui.write(b'FD:' + line + b'\n')


@command(b'felog', [(b'p', b'patch', None, b'show the git style diff of each file'),
                    (b'm', b'merge', None, b'show which parent merged files come from')],
         b'hg felog REV [-p] [-m]')
def felog(ui, repo, rev, **opts):
    ctx = scmutil.revsingle(repo, rev)
    parents = [p for p in ctx.parents() if p.node() != nullid]
    p1 = ctx.p1()
    when, offset = ctx.date()
    ui.write(b'C:%s\n' % hex(ctx.node()))
    ui.write(b'R:%d\n' % ctx.rev())
    ui.write(b'B:%s\n' % ctx.branch())
    ui.write(b'A:%s\n' % ctx.user())
    ui.write(b'D:%d.0%d\n' % (int(when), -abs(int(offset))))
    ui.write(b'T:%s\n' % b' '.join(t for t in ctx.tags() if t != b'tip'))
    for line in (ctx.description().splitlines() or [b'']):
        ui.write(b'M:%s\n' % line)
    ui.write(b'P:%s\n' % b' '.join(hex(p.node()) for p in parents))

    files = list(ctx.files())
    if len(parents) == 2 and opts.get('merge'):
        # files a merge took from the second parent are not in ctx.files()
        status = p1.status(ctx)
        for path in status.modified + status.added + status.removed:
            if path not in files:
                files.append(path)
    # sources of renames within this changeset are reported by the rename itself
    renamed_from = set()
    for path in files:
        if path in ctx:
            copied = ctx[path].renamed()
            if copied and copied[0] not in ctx:
                renamed_from.add(copied[0])

    for path in files:
        if path in renamed_from:
            continue
        ui.write(b'F:%s\n' % path)
        if path not in ctx:
            ui.write(b'FT:R\n')
            ui.write(b'FS:0\n')
            ui.write(b'FB:false\n')
            if path in p1:
                ui.write(b'FP0:%s %s\n' % (_linknode(repo, p1[path]), path))
            if opts.get('patch'):
                _write_diff(ui, repo, ctx, p1, [path])
            continue

        fctx = ctx[path]
        merged_from = None
        if opts.get('merge') and len(parents) == 2:
            for p in parents:
                if path in p and p[path].filenode() == fctx.filenode():
                    merged_from = p
                    break
        if merged_from is not None:
            ui.write(b'FR:%s\n' % _linknode(repo, fctx))
        ui.write(b'FT:%s\n' % (b'M' if any(path in p for p in parents) else b'A'))
        if merged_from is not None:
            ui.write(b'FM:%s\n' % hex(merged_from.node()))
            other = parents[1] if merged_from is parents[0] else parents[0]
            if path in other:
                ui.write(b'FE:%s\n' % _linknode(repo, other[path]))
        data = fctx.data()
        ui.write(b'FS:%d\n' % len(data))
        ui.write(b'FF:%s\n' % fctx.flags())
        ui.write(b'FB:%s\n' % (b'true' if _binary(data) else b'false'))
        if merged_from is None:
            index = 0
            source = _fileparent(repo, fctx)
            if source is not None:
                ui.write(b'FP%d:%s %s\n' % (index, source[0], source[1]))
                index += 1
            for p in parents:
                if path in p and index < 2:
                    ui.write(b'FP%d:%s %s\n' % (index, _linknode(repo, p[path]), path))
                    index += 1
            if opts.get('patch'):
                # a rename is one git diff block naming both paths
                copied = fctx.renamed()
                _write_diff(ui, repo, ctx, p1, [path, copied[0]] if copied and copied[0] in renamed_from else [path])


@command(b'feparents', [], b'hg feparents REV')
def feparents(ui, repo, rev, **opts):
    ctx = scmutil.revsingle(repo, rev)
    for path in ctx.manifest():
        linked = repo[ctx[path].linkrev()]
        ui.write(b'%d:%s %s\n' % (linked.rev(), hex(linked.node()), path))
