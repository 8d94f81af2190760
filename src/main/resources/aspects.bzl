# Writes <target>-compilation_info.json, in the output group "jsons", for each Java or Kotlin
# target of the build.

def _paths(attr, name):
    return [f.path for t in getattr(attr, name, []) for f in t.files.to_list()]

def _info_aspect_impl(target, ctx):
    if JavaInfo not in target:
        return [OutputGroupInfo(jsons = depset())]
    compilation = target[JavaInfo].compilation_info
    info = ctx.actions.declare_file(target.label.name + "-compilation_info.json")
    ctx.actions.write(info, json.encode(struct(
        srcs = _paths(ctx.rule.attr, "srcs"),
        resources = _paths(ctx.rule.attr, "resources"),
        compilation_classpath = [f.path for f in compilation.compilation_classpath.to_list()] if compilation else [],
        javac_options = getattr(ctx.rule.attr, "javacopts", []),
        originating_rule = "//%s:%s" % (target.label.package, target.label.name),
        kind = ctx.rule.kind,
    )))
    return [OutputGroupInfo(jsons = depset([info]))]

info_aspect = aspect(implementation = _info_aspect_impl)
