package jetbrains.mps.webr.runtime.rest;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Base REST resource. The hooks run in the order before, doAction, after. after() is skipped if
 * doAction throws.
 */
public class Resource {

    public void before() {
        // does nothing by default
    }

    public void after() {
        // does nothing by default
    }

    /**
     * By default nothing is written, so the response keeps its default status and has an empty
     * body.
     */
    public void doAction(HttpServletResponse os, OutputType outputType) throws IOException {

    }
}
