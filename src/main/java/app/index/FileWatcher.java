/*
 * Watches a root from a baseline mark, filtered by ignore rules, and reports each heard change to
 * a callback. Closing the watcher just calls stop.
 */
package app.index;

import com.altatix.workspace.watch.Heard;
import com.altatix.workspace.watch.WatchMark;

import java.nio.file.Path;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface FileWatcher extends AutoCloseable {
    void watch(Path root, WatchMark baseline, IgnoreRules rules, Function1<? super Heard, Unit> onHeard);

    void stop();

    @Override
    default void close() {
        stop();
    }
}
