/*
 * Holds one stored vault entry for a player. The id and owner are fixed at construction, while the
 * display JSON, source server, showcase flag and serialized item data are filled in through
 * setters. VaultService hands lists of these out from getVaultItems.
 */
package io.cyrirex.cortex.showcase;

public class VaultItem {

    private final int id;
    /**
     * The owner is kept as a UUID string rather than a UUID object.
     */
    private final String playerUuid;
    private String itemDisplayJson;
    private String sourceServer;
    /**
     * Starts as false until setInShowcase is called.
     */
    private boolean inShowcase;
    /**
     * Base64 text of this kind is what VaultService.deserializeItem turns back into an ItemStack.
     */
    private String itemDataBase64;

    public VaultItem(int id, String playerUuid) {
        this.id = id;
        this.playerUuid = playerUuid;
    }

    public int getId() {
        return id;
    }

    public String getPlayerUuid() {
        return playerUuid;
    }

    public String getItemDisplayJson() {
        return itemDisplayJson;
    }

    public void setItemDisplayJson(String itemDisplayJson) {
        this.itemDisplayJson = itemDisplayJson;
    }

    public String getSourceServer() {
        return sourceServer;
    }

    public void setSourceServer(String sourceServer) {
        this.sourceServer = sourceServer;
    }

    public boolean isInShowcase() {
        return inShowcase;
    }

    public void setInShowcase(boolean inShowcase) {
        this.inShowcase = inShowcase;
    }

    public String getItemDataBase64() {
        return itemDataBase64;
    }

    public void setItemDataBase64(String itemDataBase64) {
        this.itemDataBase64 = itemDataBase64;
    }
}
