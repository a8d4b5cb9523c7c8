package SyriVex;

/**
 * The HTTP exchange a script serves (the object "http.service" of its context): the servlet
 * request and response.
 */
public interface ServletWrapper {

    /**
     * Typed as Object, so this interface needs no servlet classes to compile.
     */
    Object getRequest();

    Object getResponse();
}
