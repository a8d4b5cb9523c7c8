package SyriVex;

/**
 * The helper of a request whose rows come from a source connection (SourcedDatabase).
 */
public class TransformHelper extends ServiceHelper
{
}
