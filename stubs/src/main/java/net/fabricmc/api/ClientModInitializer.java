// Stand-in for Fabric's ClientModInitializer: the client entry point a fabric.mod.json names.
package net.fabricmc.api;

public interface ClientModInitializer
{
    void onInitializeClient();
}
