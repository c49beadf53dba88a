// Stand-in for the game's net.minecraft.network.chat.ComponentSerialization (not served by any registry).
package net.minecraft.network.chat;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * Saves components as maps: "text" or "translate" (+ "fallback", "with"), style fields
 * ("color", "bold", "italic", "underlined", "strikethrough", "obfuscated", "font") and "extra" siblings.
 */
public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            // Always encodes a map here, while the game's codec writes a literal with an empty
            // style and no siblings as a bare string.
            return encodeComponent(input, ops).flatMap(value -> ops.mergeToPrimitive(prefix, value));
        }

        @Override
        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            return decodeComponent(ops, input).map(c -> Pair.of(c, ops.empty()));
        }

        @Override
        public String toString() {
            return "Component";
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = ByteBufCodecs.TAG.<Component>map(
            tag -> CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow(),
            component -> CODEC.encodeStart(NbtOps.INSTANCE, component).getOrThrow()).cast();

    private ComponentSerialization() {
    }

    /**
     * Writes only literal or translatable contents, plus color, the five flags and font, while the
     * game's codec also covers other content kinds and style parts such as click and hover events
     * and insertion.
     */
    private static <T> DataResult<T> encodeComponent(Component component, DynamicOps<T> ops) {
        RecordBuilder<T> map = ops.mapBuilder();
        MutableComponent contents = component.plainCopy();
        if (contents.getLiteralText() != null) {
            map.add("text", ops.createString(contents.getLiteralText()));
        } else {
            map.add("translate", ops.createString(contents.getTranslationKey()));
            if (contents.getFallback() != null) map.add("fallback", ops.createString(contents.getFallback()));
            Object[] args = contents.getArgs();
            if (args.length > 0) {
                List<T> with = new ArrayList<>();
                for (Object arg : args) {
                    if (arg instanceof Component c) {
                        DataResult<T> encoded = encodeComponent(c, ops);
                        if (encoded.isError()) return encoded;
                        with.add(encoded.getOrThrow());
                    } else {
                        // Non-component arguments become strings here, while the game keeps number
                        // and boolean arguments as primitive values.
                        with.add(ops.createString(String.valueOf(arg)));
                    }
                }
                map.add("with", ops.createList(with.stream()));
            }
        }
        Style style = component.getStyle();
        if (style.getColor() != null) map.add("color", ops.createString(style.getColor().serialize()));
        addFlag(map, ops, "bold", style.boldValue());
        addFlag(map, ops, "italic", style.italicValue());
        addFlag(map, ops, "underlined", style.underlinedValue());
        addFlag(map, ops, "strikethrough", style.strikethroughValue());
        addFlag(map, ops, "obfuscated", style.obfuscatedValue());
        if (style.fontValue() instanceof FontDescription.Resource font) {
            map.add("font", ops.createString(font.id().toString()));
        }
        if (!component.getSiblings().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (Component sibling : component.getSiblings()) {
                DataResult<T> encoded = encodeComponent(sibling, ops);
                if (encoded.isError()) return encoded;
                extra.add(encoded.getOrThrow());
            }
            map.add("extra", ops.createList(extra.stream()));
        }
        return map.build(ops.empty());
    }

    private static <T> void addFlag(RecordBuilder<T> map, DynamicOps<T> ops, String name, Boolean value) {
        if (value != null) map.add(name, ops.createBoolean(value));
    }

    private static <T> DataResult<Component> decodeComponent(DynamicOps<T> ops, T input) {
        DataResult<String> plain = ops.getStringValue(input);
        if (plain.isSuccess()) return DataResult.success(Component.literal(plain.getOrThrow()));
        DataResult<MapLike<T>> mapResult = ops.getMap(input);
        // A list is rejected here, while the game's codec also reads a list as its first element
        // with the rest appended as siblings.
        if (mapResult.isError()) return DataResult.error(() -> "Not a component: " + input);
        MapLike<T> map = mapResult.getOrThrow();
        MutableComponent component;
        String text = string(ops, map.get("text"));
        String key = string(ops, map.get("translate"));
        if (text != null) {
            component = Component.literal(text);
        } else if (key != null) {
            List<Object> args = new ArrayList<>();
            T with = map.get("with");
            if (with != null) {
                for (T arg : ops.getStream(with).result().orElseGet(java.util.stream.Stream::empty).toList()) {
                    String argText = string(ops, arg);
                    if (argText != null) {
                        args.add(argText);
                    } else {
                        DataResult<Component> decoded = decodeComponent(ops, arg);
                        if (decoded.isError()) return decoded;
                        args.add(decoded.getOrThrow());
                    }
                }
            }
            component = Component.translatableWithFallback(key, string(ops, map.get("fallback")), args.toArray());
        } else {
            return DataResult.error(() -> "A component needs \"text\" or \"translate\": " + input);
        }
        Style style = Style.EMPTY;
        String color = string(ops, map.get("color"));
        if (color != null) style = style.withColor(TextColor.parseColor(color));
        style = style.withBold(flag(ops, map.get("bold"))).withItalic(flag(ops, map.get("italic")))
                .withUnderlined(flag(ops, map.get("underlined"))).withStrikethrough(flag(ops, map.get("strikethrough")))
                .withObfuscated(flag(ops, map.get("obfuscated")));
        String font = string(ops, map.get("font"));
        if (font != null) style = style.withFont(new FontDescription.Resource(Identifier.parse(font)));
        component.setStyle(style);
        T extra = map.get("extra");
        if (extra != null) {
            for (T sibling : ops.getStream(extra).result().orElseGet(java.util.stream.Stream::empty).toList()) {
                DataResult<Component> decoded = decodeComponent(ops, sibling);
                if (decoded.isError()) return decoded;
                component.append(decoded.getOrThrow());
            }
        }
        return DataResult.success(component);
    }

    private static <T> String string(DynamicOps<T> ops, T value) {
        return value == null ? null : ops.getStringValue(value).result().orElse(null);
    }

    private static <T> Boolean flag(DynamicOps<T> ops, T value) {
        return value == null ? null : ops.getBooleanValue(value).result().orElse(null);
    }
}
