// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent (not served by any registry).
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus to collect the codecs of special item model renderers, by id. */
public final class RegisterSpecialModelRendererEvent extends Event implements IModBusEvent {
    private final Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> codecs = new LinkedHashMap<>();

    public void register(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked<?>> codec) {
        if (codecs.putIfAbsent(id, codec) != null) {
            throw new IllegalArgumentException("Duplicate special model renderer: " + id);
        }
    }

    public Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> codecs() {
        return Map.copyOf(codecs);
    }
}
