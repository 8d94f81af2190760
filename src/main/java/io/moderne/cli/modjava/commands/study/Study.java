package io.moderne.cli.modjava.commands.study;

import io.moderne.cli.modjava.commands.run.Run;

import org.openrewrite.CsvDataTableStore;
import org.openrewrite.DataTableExecutionContextView;
import org.openrewrite.ExecutionContext;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.polyglot.ProgressBar;

import picocli.CommandLine;

/**
 * Runs a recipe as run does, and writes each data table that it produced as a CSV file.
 */
@CommandLine.Command(name = "study")
public class Study extends Run {
    @Override
    public void doRun(ProgressBar progressBar) {
        try (CsvDataTableStore dataTables = new CsvDataTableStore(outputDir)) {
            ExecutionContext ctx = new InMemoryExecutionContext();
            DataTableExecutionContextView.view(ctx).setDataTableStore(dataTables);
            run(progressBar, ctx);
            progressBar.intermediateResult(dataTables.getDataTables().size() + " data tables written");
        }
    }
}
