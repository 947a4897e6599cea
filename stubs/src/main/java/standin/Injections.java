// Stand-in for the Mixin library's part in the host: it reads a mixin config and puts the @Inject
// handlers of the mixins it lists at the head of their target methods, where the stand-in host's
// methods run them through cancelledAtHead. Only HEAD injections are stood in for; a mixin that
// asks for anything else, or names a target method that does not exist, fails to apply.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bytebuddy.ByteBuddy;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Injections
{
    private record Handler(Object mixin, Method method, boolean cancellable)
    {
    }

    /**
     * Handlers by "target class name.method name", in the order they were applied.
     */
    private static final Map<String, List<Handler>> HEADS = new HashMap<>();

    private Injections()
    {
    }

    /**
     * Forgets every applied mixin, as a new start of the game would.
     */
    public static void clear()
    {
        HEADS.clear();
    }

    /**
     * Applies the mixins that the config lists under "mixins" and, this being a client, "client".
     */
    public static void applyConfig(String configName) throws Exception
    {
        JsonObject config = JsonParser.parseString(ModLoading.read(ModLoading.resource(configName))).getAsJsonObject();
        String mixinPackage = config.get("package").getAsString();
        for (String side : new String[] {"mixins", "client"})
        {
            if (config.has(side))
            {
                for (JsonElement name : config.getAsJsonArray(side))
                {
                    apply(Class.forName(mixinPackage + "." + name.getAsString()));
                }
            }
        }
    }

    private static void apply(Class<?> mixinClass) throws Exception
    {
        Class<?> target = mixinTarget(mixinClass);
        // A mixin class is abstract; its handlers run on an instance of a plain subclass, one that
        // every target shares, which holds while the mixins keep no state of their own.
        Object mixin = new ByteBuddy().subclass(mixinClass).make().load(mixinClass.getClassLoader())
            .getLoaded().getDeclaredConstructor().newInstance();
        for (Method method : mixinClass.getDeclaredMethods())
        {
            Inject inject = method.getAnnotation(Inject.class);
            if (inject == null)
            {
                continue;
            }
            for (At at : inject.at())
            {
                if (!"HEAD".equals(at.value()))
                {
                    throw new IllegalStateException(method + ": only @At(\"HEAD\") is stood in for");
                }
            }
            for (String name : inject.method())
            {
                // The handler takes the target method's arguments and then its CallbackInfo.
                boolean found = Arrays.stream(target.getDeclaredMethods()).anyMatch(candidate ->
                    candidate.getName().equals(name) && candidate.getParameterCount() + 1 == method.getParameterCount());
                if (!found)
                {
                    throw new IllegalStateException(method + ": no method " + name + " in " + target.getName());
                }
                method.setAccessible(true);
                HEADS.computeIfAbsent(target.getName() + "." + name, key -> new ArrayList<>())
                    .add(new Handler(mixin, method, inject.cancellable()));
            }
        }
    }

    /**
     * @Mixin is kept in the class file only, not at run time, so it is read as the Mixin library
     * reads it: from the bytes.
     */
    private static Class<?> mixinTarget(Class<?> mixinClass) throws Exception
    {
        ClassNode node = new ClassNode();
        try (InputStream bytes = mixinClass.getClassLoader().getResourceAsStream(
            mixinClass.getName().replace('.', '/') + ".class"))
        {
            new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        }
        for (AnnotationNode annotation : node.invisibleAnnotations == null ? List.<AnnotationNode>of() : node.invisibleAnnotations)
        {
            if (annotation.desc.equals(Type.getDescriptor(Mixin.class)))
            {
                // values alternates names and values; "value" holds the list of target classes.
                List<?> targets = (List<?>) annotation.values.get(annotation.values.indexOf("value") + 1);
                return Class.forName(((Type) targets.get(0)).getClassName(), false, mixinClass.getClassLoader());
            }
        }
        throw new IllegalStateException(mixinClass.getName() + " has no @Mixin target");
    }

    /**
     * Runs the handlers injected at the head of target's method with its arguments, and tells
     * whether one of them cancelled the method.
     */
    public static boolean cancelledAtHead(Object target, String method, Object... args)
    {
        for (Handler handler : HEADS.getOrDefault(target.getClass().getName() + "." + method, List.of()))
        {
            CallbackInfo info = new CallbackInfo(method, handler.cancellable());
            Object[] withInfo = Arrays.copyOf(args, args.length + 1);
            withInfo[args.length] = info;
            try
            {
                handler.method().invoke(handler.mixin(), withInfo);
            }
            catch (InvocationTargetException failure)
            {
                throw new IllegalStateException(handler.method() + " failed", failure.getCause());
            }
            catch (IllegalAccessException failure)
            {
                throw new IllegalStateException(failure);
            }
            if (info.isCancelled())
            {
                return true;
            }
        }
        return false;
    }
}
