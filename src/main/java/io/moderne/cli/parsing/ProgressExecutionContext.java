package io.moderne.cli.parsing;

import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Parser;
import org.openrewrite.SourceFile;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.tree.ParsingEventListener;
import org.openrewrite.tree.ParsingExecutionContextView;

public class ProgressExecutionContext {
    /**
     * A parsing context that steps the progress bar for each parsed file and reports errors to it.
     */
    public static ParsingExecutionContextView build(ProgressBar progressBar) {
        return ParsingExecutionContextView.view(new InMemoryExecutionContext(
                t -> progressBar.intermediateResult("Error: " + t.getMessage())
        )).setParsingListener(new ParsingEventListener() {
            @Override
            public void parsed(Parser.Input input, SourceFile sourceFile) {
                progressBar.step();
            }
        });
    }
}
