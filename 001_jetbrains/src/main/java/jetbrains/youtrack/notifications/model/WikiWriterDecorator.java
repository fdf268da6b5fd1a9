/*
 * A Writer that converts everything written through write(char[], int, int) from wiki markup into
 * processed output before passing it on. Each chunk is run through a CharismaWikiProcessor
 * configured for the context issue. The result is built in a ContentBuilder and written to the
 * decorated writer with its trailing whitespace stripped. flush and close delegate directly to the
 * decorated writer.
 */
package jetbrains.youtrack.notifications.model;

import java.io.IOException;
import java.io.Writer;

import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class WikiWriterDecorator extends Writer {
    /**
     * Target of all processed output. It can be swapped with setDecoratedWriter, and later writes
     * then go to the new writer.
     */
    private Writer decoracted;
    private Entity contextIssue;

    public WikiWriterDecorator(Writer decorated, Entity issue) {
        decoracted = decorated;
        contextIssue = issue;
    }

    public void setDecoratedWriter(Writer decorated) {
        decoracted = decorated;
    }

    @Override
    public void write(final char[] buffer, final int off, final int len) throws IOException {
        // Each write call is processed on its own, so markup split across two write calls is
        // handled as two separate fragments.
        final String content = new String(buffer, off, len);
        final String result = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            @Override
            public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();

                // Issue links resolve against the context issue as global links, scripting is
                // disabled, and attributes are filtered for that issue. processSafe appends its
                // output to the builder.
                builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(content))
                        .setIssueLinkissue(WikiWriterDecorator.this.contextIssue)
                        .setCharismaWikiProcessor_noJS(true)
                        .setIssueLinkuseGlobalLinks(true)
                        .setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue(WikiWriterDecorator.this.contextIssue))
                        .processSafe(builderContext));

                builderContext.appendNewLine();
            }
        }, false);

        // Strips trailing spaces, tabs, CR and LF, which removes the newline appended above. The
        // indent from appendIndent is kept. For example, "abc \n" is written as "abc".
        final char[] transformedBuffer = StringUtils.stripEnd(result, " \n\r\t").toCharArray();
        decoracted.write(transformedBuffer);
    }

    @Override
    public void flush() throws IOException {
        decoracted.flush();
    }

    @Override
    public void close() throws IOException {
        // Also closes the decorated writer, so the environment's output cannot be used after this
        // writer is closed.
        decoracted.close();
    }
}
