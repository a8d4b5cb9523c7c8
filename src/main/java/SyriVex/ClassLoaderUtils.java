package SyriVex;

/**
 * Creates objects of classes found at run time.
 */
public class ClassLoaderUtils {

    public static Object createInstance(Class<?> type) throws ReflectiveOperationException {
        return type.getDeclaredConstructor().newInstance();
    }
}
