// Stand-in for the start-up of the three mod loaders, as far as this mod needs it: each finds the
// mod from its own metadata on the class path, applies the mixin configs that it names and
// creates the entry class as that loader does. A missing or broken file makes it throw.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.neoforged.api.distmarker.Dist;

import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;

public final class ModLoading
{
    private ModLoading()
    {
    }

    /**
     * Loads the mod as the named loader ("fabric", "forge" or "neoforge") would, and returns the
     * entry object that loader created.
     */
    public static Object load(String loader) throws Exception
    {
        Injections.clear();
        switch (loader)
        {
            case "fabric":
                return fabric();
            case "forge":
                return forge();
            case "neoforge":
                return neoForge();
            default:
                throw new IllegalArgumentException("unknown loader " + loader + ": fabric, forge or neoforge");
        }
    }

    /**
     * Fabric applies the configs under "mixins", then runs each "client" entry point, here being
     * a client.
     */
    private static Object fabric() throws Exception
    {
        JsonObject metadata = JsonParser.parseString(read(resource("fabric.mod.json"))).getAsJsonObject();
        String environment = metadata.has("environment") ? metadata.get("environment").getAsString() : "*";
        if (!environment.equals("*") && !environment.equals("client"))
        {
            throw new IllegalStateException(metadata.get("id").getAsString() + " is for the " + environment);
        }
        for (JsonElement config : metadata.getAsJsonArray("mixins"))
        {
            Injections.applyConfig(config.getAsString());
        }
        Object entry = null;
        for (JsonElement name : metadata.getAsJsonObject("entrypoints").getAsJsonArray("client"))
        {
            ClientModInitializer initializer = (ClientModInitializer) Class.forName(name.getAsString())
                .getConstructor().newInstance();
            initializer.onInitializeClient();
            entry = initializer;
        }
        if (entry == null)
        {
            throw new IllegalStateException("fabric.mod.json names no client entry point");
        }
        return entry;
    }

    /**
     * Forge takes the mixin configs from the jar's manifest and creates the @Mod class of the
     * mod id.
     */
    private static Object forge() throws Exception
    {
        URL metadata = resource("META-INF/mods.toml");
        String modId = modId(toml(metadata));
        try (InputStream in = new URL(metadata, "MANIFEST.MF").openStream())
        {
            String configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
            for (String config : configs == null ? new String[0] : configs.split(","))
            {
                Injections.applyConfig(config.trim());
            }
        }
        return construct(metadata, net.minecraftforge.fml.common.Mod.class, mod -> mod.value().equals(modId));
    }

    /**
     * NeoForge takes the mixin configs from [[mixins]] in its metadata and creates the @Mod class
     * of the mod id whose dist takes in the client.
     */
    private static Object neoForge() throws Exception
    {
        URL metadata = resource("META-INF/neoforge.mods.toml");
        TomlParseResult toml = toml(metadata);
        String modId = modId(toml);
        TomlArray mixins = toml.getArray("mixins");
        for (int i = 0; mixins != null && i < mixins.size(); i++)
        {
            Injections.applyConfig(mixins.getTable(i).getString("config"));
        }
        return construct(metadata, net.neoforged.fml.common.Mod.class,
            mod -> mod.value().equals(modId) && Arrays.asList(mod.dist()).contains(Dist.CLIENT));
    }

    private static TomlParseResult toml(URL metadata) throws IOException
    {
        TomlParseResult toml = Toml.parse(read(metadata));
        if (toml.hasErrors())
        {
            throw new IllegalStateException(metadata + ": " + toml.errors().get(0));
        }
        return toml;
    }

    private static String modId(TomlParseResult toml)
    {
        TomlArray mods = toml.getArray("mods");
        String modId = mods == null || mods.isEmpty() ? null : mods.getTable(0).getString("modId");
        if (modId == null)
        {
            throw new IllegalStateException("the metadata names no [[mods]] modId");
        }
        return modId;
    }

    /**
     * Looks through the classes beside the metadata, in the folder or jar that holds META-INF,
     * for the one annotation that matches, and creates that class.
     */
    private static <A extends Annotation> Object construct(URL metadata, Class<A> annotation, Predicate<A> matches)
        throws Exception
    {
        URI root = new URL(metadata, "..").toURI();
        if ("jar".equals(root.getScheme()))
        {
            try
            {
                FileSystems.newFileSystem(root, Map.of());
            }
            catch (FileSystemAlreadyExistsException alreadyOpen)
            {
                // Opened by an earlier load; Path.of finds it.
            }
        }
        Path rootPath = Path.of(root);
        List<Path> classFiles;
        try (Stream<Path> files = Files.walk(rootPath))
        {
            classFiles = files.filter(file -> file.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path file : classFiles)
        {
            String name = rootPath.relativize(file).toString().replace(".class", "").replace(file.getFileSystem().getSeparator(), ".");
            // Not initialized: a class is only looked at here, as a loader scans annotations.
            Class<?> candidate = Class.forName(name, false, ModLoading.class.getClassLoader());
            A mod = candidate.getAnnotation(annotation);
            if (mod != null && matches.test(mod))
            {
                return candidate.getConstructor().newInstance();
            }
        }
        throw new IllegalStateException("no @" + annotation.getName() + " class for " + metadata);
    }

    static URL resource(String name) throws FileNotFoundException
    {
        URL url = ModLoading.class.getClassLoader().getResource(name);
        if (url == null)
        {
            throw new FileNotFoundException(name + " is not on the class path");
        }
        return url;
    }

    static String read(URL url) throws IOException
    {
        try (InputStream in = url.openStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
