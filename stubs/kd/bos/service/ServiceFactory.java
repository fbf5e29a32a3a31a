// Stand-in for the platform's service locator: a new instance of the service class, or of "<interface>Impl"; none when there is no such class.
package kd.bos.service;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        try {
            Class<?> cls = type.isInterface() ? Class.forName(type.getName() + "Impl") : type;
            return (T) cls.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + type.getName(), e);
        }
    }
}
