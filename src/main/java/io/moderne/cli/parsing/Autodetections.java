/*
 * Wraps a stream of parsed source files and adds detected style markers to them when
 * getSourceFiles is called. The enable methods register detections in call order; each detection
 * first samples the whole file list for its language, then returns a per-file function that
 * answers styles or null. getSourceFiles collects the stream once and applies each detection in
 * turn to the list the previous one produced.
 */
package io.moderne.cli.parsing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.tree.J;
import org.openrewrite.json.tree.Json;
import org.openrewrite.kotlin.tree.K;
import org.openrewrite.style.NamedStyles;
import org.openrewrite.xml.tree.Xml;
import org.openrewrite.yaml.style.YamlDefaultStyles;
import org.openrewrite.yaml.tree.Yaml;

/**
 * Detects the styles of the parsed files with OpenRewrite's detectors and adds each detected
 * style as a marker to the files of its language.
 */
@RequiredArgsConstructor
public class Autodetections {
    /**
     * Consumed by getSourceFiles, so a second call on the same instance fails, since a stream can
     * be collected only once.
     */
    private final Stream<SourceFile> sourceFiles;

    /**
     * Each detection samples all the files and answers the styles for one file, or null.
     */
    private final List<Function<List<SourceFile>, Function<SourceFile, NamedStyles>>> detections = new ArrayList<>();

    public Autodetections enableResources() {
        var xml = org.openrewrite.xml.style.Autodetect.detector();
        // The detectors are created here but sample nothing until getSourceFiles runs the
        // detection.
        detect(Xml.Document.class, xml::sample, xml::build);
        var json = org.openrewrite.json.style.Autodetect.detector();
        detect(Json.Document.class, json::sample, json::build);
        // OpenRewrite detects YAML styles one file at a time.
        detections.add(files -> s -> s instanceof Yaml.Documents ? new NamedStyles(Tree.randomId(),
                "org.openrewrite.yaml.Autodetect", "Auto-detected", null, Collections.emptySet(), List.of(
                org.openrewrite.yaml.style.Autodetect.tabsAndIndents((Yaml) s, YamlDefaultStyles.indents()),
                org.openrewrite.yaml.style.Autodetect.generalFormat((Yaml) s))) : null);
        return this;
    }

    public Autodetections enableJava() {
        var detector = org.openrewrite.java.style.Autodetect.detector();
        return detect(J.CompilationUnit.class, detector::sample, detector::build);
    }

    public Autodetections enableKotlin() {
        var detector = org.openrewrite.kotlin.style.Autodetect.detector();
        return detect(K.CompilationUnit.class, detector::sample, detector::build);
    }

    private Autodetections detect(Class<? extends SourceFile> type, Consumer<SourceFile> sample, Supplier<NamedStyles> build) {
        detections.add(files -> {
            // Every file of the type is sampled before build runs, so all files of that language
            // share one NamedStyles instance.
            files.stream().filter(type::isInstance).forEach(sample);
            NamedStyles styles = build.get();
            return s -> type.isInstance(s) ? styles : null;
        });
        return this;
    }

    public List<SourceFile> getSourceFiles() {
        List<SourceFile> files = sourceFiles.collect(Collectors.toList());
        for (Function<List<SourceFile>, Function<SourceFile, NamedStyles>> detection : detections) {
            Function<SourceFile, NamedStyles> detected = detection.apply(files);
            // A file the detection answers null for passes through unchanged; the others get the
            // styles added to their markers, and later detections sample these marked files.
            files = ListUtils.map(files, s -> {
                NamedStyles styles = detected.apply(s);
                return styles == null ? s : s.withMarkers(s.getMarkers().add(styles));
            });
        }
        return files;
    }
}
