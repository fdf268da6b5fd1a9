/*
 * Base class for renderable templates: every render entry point ends in the protected
 * render(TemplateBuilderContext), which subclasses override. The OutputStream and Writer overloads
 * wrap the target in a fresh TemplateBuilderContext. Before rendering, they add the dependencies
 * of each template registered through exludeDependencies to the context's JS and CSS collections,
 * then render and close the context. The JAX-RS helpers only attach a StreamingOutput, so
 * rendering runs later, when the response entity is written.
 */
package jetbrains.mps.webr.stateless.template.runtime;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.stateless.template.dependency.CssDependencyCache;
import jetbrains.mps.webr.stateless.template.dependency.DependencyCache;
import jetbrains.mps.webr.stateless.template.dependency.DependencyCollection;
import jetbrains.mps.webr.stateless.template.dependency.JsDependencyCache;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseTemplate implements IRenderable {

    /**
     * Class names registered by exludeDependencies, kept in call order with duplicates. It stays
     * null until the first registration, and the render path checks for that.
     */
    private List<String> excludeDependeincesOfTemplates;

    protected BaseTemplate() {
    }

    protected void init(Builder builder) {
    }

    /**
     * Uses Class.getName, so a nested template is registered under its binary name, such as
     * Outer$Inner.
     */
    public BaseTemplate exludeDependencies(@NotNull Class<? extends BaseTemplate> templateClass) {
        return exludeDependencies(templateClass.getName());
    }

    public BaseTemplate exludeDependencies(String templateClassName) {
        // Created lazily. Returning this lets several exclusions be chained before a render call.
        if (excludeDependeincesOfTemplates == null) excludeDependeincesOfTemplates = ListSequence.fromList(new ArrayList<String>());
        ListSequence.fromList(excludeDependeincesOfTemplates).addElement(templateClassName);
        return this;
    }

    private TemplateBuilderContext addExcludeDependencies(@NotNull TemplateBuilderContext builderContext) {
        if (this.excludeDependeincesOfTemplates != null) {
            for (String templateClassName : ListSequence.fromList(this.excludeDependeincesOfTemplates)) {
                // Both caches are fetched from the service locator on every pass and cast to the
                // concrete JS and CSS types. Each excluded template adds its JS names to the JS
                // collection and its CSS names to the CSS collection.
                addExludeDependencies(templateClassName, (JsDependencyCache) ServiceLocator.<DependencyCache>getBean("statelessJsDependencies"), builderContext.getJsDependencyCollection());
                addExludeDependencies(templateClassName, (CssDependencyCache) ServiceLocator.<DependencyCache>getBean("statelessCssDependencies"), builderContext.getCssDependencyCollection());
            }
        }
        return builderContext;
    }

    private void addExludeDependencies(@NotNull String templateClassName, @NotNull DependencyCache dependencyService, @NotNull DependencyCollection dependencyCollection) {
        // Names are resolved against what the collection already holds and then added to it, so a
        // later excluded template resolves against the enlarged collection.
        Iterable<String> dependencyNames = dependencyService.collectDependencyNames(templateClassName, dependencyCollection);
        dependencyCollection.addNewDependencies(dependencyNames);
    }

    public StreamingOutput renderToStreamingOutput() {
        return new StreamingOutput() {
            public void write(@NotNull OutputStream out) throws IOException, WebApplicationException {
                // Rendering happens here, when the JAX-RS runtime writes the entity, not when the
                // Response is built.
                render(out);
            }
        };
    }

    public Response render() {
        Response.ResponseBuilder builder = Response.ok();
        render(builder);
        return builder.build();
    }

    public Response.ResponseBuilder render(Response.ResponseBuilder builder) {
        // Forbids storing and caching and demands revalidation, with HTML in UTF-8 as the type.
        CacheControl cacheControl = new CacheControl();
        cacheControl.setNoStore(true);
        cacheControl.setNoCache(true);
        cacheControl.setMustRevalidate(true);

        MediaType mediaType = MediaType.valueOf("text/html;charset=UTF-8");

        return render(builder, mediaType, cacheControl);
    }

    public Response.ResponseBuilder render(Response.ResponseBuilder builder, MediaType mediaType, CacheControl cacheControl) {
        // A null cacheControl leaves the builder's cache header as it was; the media type is set
        // in every case.
        if (cacheControl != null){
            builder.cacheControl(cacheControl);
        }
        builder.type(mediaType);
        return builder.entity(renderToStreamingOutput());
    }

    public String renderToString() {
        StringWriter out = new StringWriter();
        render(out);
        return out.toString();
    }
    
    public void render(@NotNull OutputStream out) {
        // The context encodes as UTF-8 through a buffered PrintWriter. close flushes and closes
        // the stream, and throws RuntimeException if any write failed, since PrintWriter records
        // errors rather than throwing.
        TemplateBuilderContext builderContext = addExcludeDependencies(new TemplateBuilderContext(out));
        render(builderContext);
        builderContext.close();
    }

    public void render(@NotNull Writer out) {
        TemplateBuilderContext builderContext = addExcludeDependencies(new TemplateBuilderContext(out));
        render(builderContext);
        builderContext.close();
    }

    protected void render(@NotNull TemplateBuilderContext builderContext) {
        // The two-argument overload throws IllegalArgumentException for null content, so the
        // public render calls work only when a subclass overrides this method.
        render(builderContext, null);
    }

    public void render(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable content) {
        if (content == null) {
            throw new IllegalArgumentException("Call to BaseTemplate render with empty callback.");
        }
        content.render(builderContext, null);
    }
        
    protected static void include(@Nullable IRenderable template, @NotNull TemplateBuilderContext builderContext) {
        if (template != null) {
            template.render(builderContext, null);
        }
    }

    public static abstract class Builder {
        public BaseTemplate template;

        protected Builder(BaseTemplate template) {
            this.template = template;
        }
    }
}
