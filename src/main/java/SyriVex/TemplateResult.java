package SyriVex;

/**
 * What a rich template yields.
 */
public interface TemplateResult {
}
