// Stand-in for the game's net.minecraft.world.item.Item (not served by any registry).
package net.minecraft.world.item;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

/** A kind of item. */
public class Item implements ItemLike {
    private static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final ResourceKey<Item> id;
    private final int maxStackSize;
    private final String descriptionId;
    private final Set<TagKey<Item>> tags = new HashSet<>();

    public Item(Properties properties) {
        this.id = properties.id;
        this.maxStackSize = properties.maxStackSize;
        this.descriptionId = properties.descriptionId;
    }

    /** The item of a block, or air. */
    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    /** Records a block's item (done by block items). */
    static void registerBlock(Block block, Item item) {
        BY_BLOCK.put(block, item);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    /** The translation key: item.namespace.path, or block.namespace.path for block items using the block prefix. */
    public String getDescriptionId() {
        if (descriptionId != null) return descriptionId;
        Identifier key = id != null ? id.identifier() : BuiltInRegistries.ITEM.getKey(this);
        return key == null ? "item.unregistered" : "item." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    /** Replaces the tags the item is in (done when tag data is loaded). */
    public void bindTags(Collection<TagKey<Item>> bound) {
        tags.clear();
        tags.addAll(bound);
    }

    boolean isIn(TagKey<Item> tag) {
        return tags.contains(tag);
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Called when an item entity holding this item is destroyed. */
    public void onDestroyed(ItemEntity entity) {
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        Identifier key = BuiltInRegistries.ITEM.getKey(this);
        return key == null ? getClass().getSimpleName() : key.toString();
    }

    /** The settings an item is made with. */
    public static final class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;
        private String descriptionId;
        private boolean blockPrefix;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            if (blockPrefix) useBlockDescriptionPrefix();
            return this;
        }

        public Properties stacksTo(int max) {
            this.maxStackSize = max;
            return this;
        }

        /** Gives the item its block's translation key (block.namespace.path). */
        public Properties useBlockDescriptionPrefix() {
            blockPrefix = true;
            if (id != null) {
                descriptionId = "block." + id.identifier().getNamespace() + "." + id.identifier().getPath().replace('/', '.');
            }
            return this;
        }
    }

    /** Where a tooltip is built. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }
}
