/*
 * Gives the Java Sound lookup one mixer whose lines are dynamic proxies, so audio calls succeed on
 * a machine with no sound device. getMixer and getLine both build proxies through line, whose one
 * handler answers the few methods a clip lookup needs and returns zero, false, an empty array or
 * null for the rest. Starts and stops on any clip add to static counters that tests read.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A silent audio device for the tests' JVM, where the machine may have none: its clips play
 * nothing and count how often they are started and stopped.
 */
public class SilentMixer extends MixerProvider {
    /**
     * Shared by every clip and never reset here, so compare the values before and after an action.
     */
    static int started;
    static int stopped;
    static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "a silent mixer", "1") {};

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) line(Mixer.class);
    }

    static Object line(Class<?> type) {
        // equals, hashCode and toString of a proxy also come to this handler, so equality is by
        // identity and toString gives "silent".
        return Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            Class<?> result = method.getReturnType();
            if (name.equals("isLineSupported")) {
                return ((Line.Info) args[0]).getLineClass() == Clip.class;
            } else if (name.equals("getLine")) {
                return line(Clip.class);
            } else if (name.equals("getMixerInfo")) {
                return INFO;
            } else if (name.equals("equals")) {
                return proxy == args[0];
            } else if (name.equals("hashCode")) {
                return System.identityHashCode(proxy);
            } else if (name.equals("start")) {
                started++;
            } else if (name.equals("stop")) {
                stopped++;
            }
            // Void methods, start and stop included, fall through to the final null.
            if (result.isArray()) {
                return Array.newInstance(result.getComponentType(), 0);
            } else if (result == boolean.class) {
                return false;
            } else if (result == int.class) {
                return 0;
            } else if (result == long.class) {
                return 0L;
            } else if (result == float.class) {
                return 0f;
            }
            return result == String.class ? "silent" : null;
        });
    }
}
