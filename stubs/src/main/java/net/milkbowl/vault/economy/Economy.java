// Stand-in for Vault's economy service: the stand-in server registers the one provider.
package net.milkbowl.vault.economy;

public interface Economy {
    void depositPlayer(String playerName, double amount);
}
