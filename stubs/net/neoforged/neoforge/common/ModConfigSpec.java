// Stand-in for NeoForge's ModConfigSpec: commented values with defaults, kept in a TOML file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;

public class ModConfigSpec {
    private final Builder builder;

    private ModConfigSpec(Builder builder) {
        this.builder = builder;
    }

    /** Reads the file, writes each missing value with its default and every comment, and binds the values to it. */
    public void load(Path file) {
        file.getParent().toFile().mkdirs();
        CommentedFileConfig config = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build();
        config.load();
        for (ConfigValue<?> value : builder.values) {
            if (!config.contains(value.path)) config.set(value.path, ConfigValue.stored(value.defaultValue));
            value.config = config;
        }
        builder.comments.forEach(config::setComment);
        config.save();
    }

    public static class Builder {
        private final Map<List<String>, String> comments = new LinkedHashMap<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private List<String> currentPath = List.of();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String section) {
            currentPath = path(section);
            return this;
        }

        public Builder pop() {
            currentPath = List.copyOf(currentPath.subList(0, currentPath.size() - 1));
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(path(name), defaultValue));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(new EnumValue<>(path(name), defaultValue));
        }

        /**
         * This stub ignores min and max, so an out-of-range value in the file passes through,
         * unlike NeoForge, which checks the range and corrects it.
         */
        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(path(name), defaultValue));
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T object = consumer.apply(this);
            return Pair.of(object, new ModConfigSpec(this));
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            if (comment != null) comments.put(path, comment);
            comment = null;
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private CommentedFileConfig config;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        /** The file's value once the spec is loaded, else the default. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public T get() {
            // Before load this stub returns the default, unlike NeoForge, which throws when a
            // value is read before its config is loaded.
            if (config == null) return defaultValue;
            Object raw = config.get(path);
            if (defaultValue instanceof Enum<?> e) return (T) Enum.valueOf((Class) e.getDeclaringClass(), raw.toString());
            if (defaultValue instanceof Long) return (T) (Long) ((Number) raw).longValue();
            return (T) raw;
        }

        /** Saves the value to the file. */
        public void set(T value) {
            config.set(path, stored(value));
            config.save();
        }

        private static Object stored(Object value) {
            return value instanceof Enum<?> e ? e.name() : value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, long defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class EnumValue<V extends Enum<V>> extends ConfigValue<V> {
        EnumValue(List<String> path, V defaultValue) {
            super(path, defaultValue);
        }
    }
}
