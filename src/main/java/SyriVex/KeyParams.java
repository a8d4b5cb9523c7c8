package SyriVex;

/**
 * The parameters that go with a key in a KeyMaterialSpec.
 */
class KeyParams
{
}
