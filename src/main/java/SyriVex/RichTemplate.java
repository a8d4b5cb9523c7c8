package SyriVex;

/**
 * A rich template (rsb:rich_template): loaded for a run, it gives the template result.
 */
public interface RichTemplate {

    /**
     * Gives the template result once load has run.
     */
    TemplateResult getTemplate();

    void load(ConfigModel config) throws SqlException;
}
