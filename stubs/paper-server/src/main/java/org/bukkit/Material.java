// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit;

/**
 * Blocks and items the plug-in names, the host's terrain and a few items to hand out. S is solid,
 * L liquid, P passable without collision; items are neither placed nor walked on.
 */
public enum Material {
    AIR('P'), STONE('S'), DEEPSLATE('S'), DIRT('S'), COARSE_DIRT('S'), ROOTED_DIRT('S'),
    GRASS_BLOCK('S'), PODZOL('S'), MYCELIUM('S'), MUD('S'), GRAVEL('S'), SAND('S'), RED_SAND('S'),
    CLAY('S'), BEDROCK('S'), OBSIDIAN('S'), CRYING_OBSIDIAN('S'), NETHERRACK('S'),
    END_STONE('S'), POLISHED_BLACKSTONE_BRICKS('S'), MAGMA_BLOCK('S'),
    CACTUS('S'), CAMPFIRE('S'), SOUL_CAMPFIRE('S'), IRON_BARS('S'), SPAWNER('S'), END_PORTAL_FRAME('S'),
    LAVA('L'), WATER('L'), FIRE('P'), SOUL_FIRE('P'), POWDER_SNOW('P'),
    SWEET_BERRY_BUSH('P'), WITHER_ROSE('P'), POINTED_DRIPSTONE('S'), END_PORTAL('P'), END_GATEWAY('P'),
    NETHER_PORTAL('P'), TORCH('P'), WALL_TORCH('P'),
    DIAMOND('I'), BREAD('I'), IRON_SWORD('I');

    private final char kind;

    Material(final char kind) {
        this.kind = kind;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isSolid() {
        return kind == 'S';
    }

    public boolean isLiquid() {
        return kind == 'L';
    }

    /** Liquids count as passable, as they have no collision box. */
    public boolean isPassable() {
        return kind == 'P' || kind == 'L';
    }
}
