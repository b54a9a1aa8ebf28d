// Stand-in for the Paper server's console sender: has every permission; what it is sent prints as "[console] …".
package standin.paper;

import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

final class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.print("console", StandInServer.plain(message));
    }

    @Override
    public void sendMessage(Component message) {
        server.print("console", StandInServer.plain(message));
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    /**
     * True for every node, whereas Paper's console, an operator, is denied nodes whose default is
     * false.
     */
    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return Set.of();
    }
}
