/*
 * Bukkit plugin entry point that builds every service and GUI on enable, passing shared instances
 * through constructors, then loads their settings through reloadServices. All listed commands go
 * to one shared PunishmentCommand executor, and a single protection listener receives the same
 * instances. onDisable shuts services down with null guards, and the getters hand the live
 * instances to any code holding the plugin. The two config checks decide whether the Supabase
 * settings and the Discord bot endpoint count as filled in.
 */
package me.bellaren.tGGPunish;

import me.bellaren.tGGPunish.command.PunishmentCommand;
import me.bellaren.tGGPunish.gui.ChatFilterReviewGui;
import me.bellaren.tGGPunish.gui.GuiKeys;
import me.bellaren.tGGPunish.gui.PunishmentGui;
import me.bellaren.tGGPunish.gui.ReportsGui;
import me.bellaren.tGGPunish.gui.SusGui;
import me.bellaren.tGGPunish.listener.PunishmentProtectionListener;
import me.bellaren.tGGPunish.listener.VulcanListener;
import me.bellaren.tGGPunish.service.ChatControlService;
import me.bellaren.tGGPunish.service.ChatFilterService;
import me.bellaren.tGGPunish.service.CommandLogService;
import me.bellaren.tGGPunish.service.FreezeService;
import me.bellaren.tGGPunish.service.LiveCommandMonitorService;
import me.bellaren.tGGPunish.service.MuteGroupService;
import me.bellaren.tGGPunish.service.NoteService;
import me.bellaren.tGGPunish.service.PlayerIpService;
import me.bellaren.tGGPunish.service.PunishmentService;
import me.bellaren.tGGPunish.service.ReportService;
import me.bellaren.tGGPunish.service.SusService;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class TGGPunish extends JavaPlugin {

    /**
     * Each service and GUI field is assigned once in onEnable and is null before that, which is
     * why onDisable checks every field before using it.
     */
    private PunishmentService punishmentService;
    private ChatFilterService chatFilterService;
    private CommandLogService commandLogService;
    private LiveCommandMonitorService liveCommandMonitorService;
    private MuteGroupService muteGroupService;
    private PunishmentGui punishmentGui;
    private ChatFilterReviewGui chatFilterReviewGui;
    private PlayerIpService playerIpService;
    private ReportService reportService;
    private ReportsGui reportsGui;
    private SusService susService;
    private SusGui susGui;
    private NoteService noteService;
    private ChatControlService chatControlService;
    private FreezeService freezeService;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so the reload calls further
        // down have a file to read on a fresh install.
        saveDefaultConfig();
        // Runs before any GUI is constructed.
        GuiKeys.init(this);

        this.punishmentService = new PunishmentService(this);
        // MuteGroupService and PunishmentService depend on each other. The group service takes the
        // punishment service in its constructor, and the reverse link is set afterwards through
        // the setter. Until that setter runs, punishmentService has no group service.
        this.muteGroupService = new MuteGroupService(this, punishmentService);
        punishmentService.setMuteGroupService(muteGroupService);
        this.chatFilterService = new ChatFilterService(this, punishmentService);
        this.playerIpService = new PlayerIpService(this);
        this.commandLogService = new CommandLogService(this);
        this.liveCommandMonitorService = new LiveCommandMonitorService(punishmentService, commandLogService);
        this.punishmentGui = new PunishmentGui(this, punishmentService);
        this.chatFilterReviewGui = new ChatFilterReviewGui(punishmentService, chatFilterService);
        this.reportService = new ReportService(this, punishmentService);
        this.reportsGui = new ReportsGui(this, punishmentService, reportService);
        this.susService = new SusService(this, punishmentService);
        this.susGui = new SusGui(this, punishmentService, susService);
        this.noteService = new NoteService(this);
        this.chatControlService = new ChatControlService(this);
        this.freezeService = new FreezeService(this);

        // Hook Vulcan alerts.
        new VulcanListener(this, susService).register();

        // Must come after construction, because reloadServices calls reload on punishmentService,
        // muteGroupService, chatFilterService and commandLogService without null checks.
        reloadServices();

        // A single executor instance serves every command name below, so it has to tell commands
        // apart by the command it is handed rather than by which object was called.
        PunishmentCommand punishmentCommand =
            new PunishmentCommand(this, punishmentService, commandLogService, liveCommandMonitorService, punishmentGui, chatFilterReviewGui);
        registerCommand("ban", punishmentCommand);
        registerCommand("tempban", punishmentCommand);
        registerCommand("tempmute", punishmentCommand);
        registerCommand("unban", punishmentCommand);
        registerCommand("mute", punishmentCommand);
        registerCommand("unmute", punishmentCommand);
        registerCommand("warn", punishmentCommand);
        registerCommand("kick", punishmentCommand);
        registerCommand("checkban", punishmentCommand);
        registerCommand("history", punishmentCommand);
        registerCommand("punishgui", punishmentCommand);
        registerCommand("punishments", punishmentCommand);
        registerCommand("punishreload", punishmentCommand);
        registerCommand("chatreview", punishmentCommand);
        registerCommand("playermsgs", punishmentCommand);
        registerCommand("playercommands", punishmentCommand);
        registerCommand("allmsgs", punishmentCommand);
        registerCommand("livemsgs", punishmentCommand);
        registerCommand("livecommands", punishmentCommand);
        registerCommand("shadowmute", punishmentCommand);
        registerCommand("tempshadowmute", punishmentCommand);
        registerCommand("punishmigrate", punishmentCommand);
        registerCommand("punishpull", punishmentCommand);
        registerCommand("report", punishmentCommand);
        registerCommand("reports", punishmentCommand);
        registerCommand("proof", punishmentCommand);
        registerCommand("sus", punishmentCommand);
        registerCommand("suspects", punishmentCommand);
        registerCommand("offend", punishmentCommand);
        registerCommand("punishcleardb", punishmentCommand);
        registerCommand("note", punishmentCommand);
        registerCommand("clearchat", punishmentCommand);
        registerCommand("mutechat", punishmentCommand);
        registerCommand("freeze", punishmentCommand);
        registerCommand("unfreeze", punishmentCommand);
        registerCommand("check", punishmentCommand);
        registerCommand("pinfo", punishmentCommand);
        registerCommand("slowmode", punishmentCommand);

        // Registered last, after the services have been reloaded and the commands bound. It gets
        // the same instances as the command executor, so both see the same state.
        getServer().getPluginManager().registerEvents(
            new PunishmentProtectionListener(
                this,
                punishmentService,
                chatFilterService,
                commandLogService,
                liveCommandMonitorService,
                punishmentGui,
                chatFilterReviewGui,
                playerIpService
            ),
            this
        );
    }

    @Override
    public void onDisable() {
        // The guards cover the case where onEnable stopped partway, for example on a missing
        // command definition, leaving later fields null. Only these eight services get a shutdown
        // call here.
        if (punishmentService != null) punishmentService.shutdown();
        if (chatFilterService != null) chatFilterService.shutdown();
        if (commandLogService != null) commandLogService.shutdown();
        if (muteGroupService != null) muteGroupService.shutdown();
        if (playerIpService != null) playerIpService.shutdown();
        if (reportService != null) reportService.shutdown();
        if (noteService != null) noteService.shutdown();
        if (freezeService != null) freezeService.shutdown();
    }

    /**
     * getCommand returns null when the name is not declared in the plugin's plugin.yml. The
     * exception then aborts onEnable, so no later command and no listener gets registered. A found
     * command gets the executor both for execution and for tab completion.
     */
    private void registerCommand(String name, PunishmentCommand executor) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            throw new IllegalStateException("Missing command definition for " + name);
        }
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    /**
     * Reloads in a fixed order: punishments first, then mute groups, chat filter and command log,
     * then the optional services. The first four are called without guards, so this is only valid
     * once onEnable has built them.
     */
    public void reloadServices() {
        punishmentService.reload();
        muteGroupService.reload();
        chatFilterService.reload();
        commandLogService.reload();
        if (playerIpService != null) playerIpService.reload();
        if (reportService != null) reportService.reload();
        if (noteService != null) noteService.reload();
    }

    /**
     * These getters return the shared live instance, not a copy, and return null if called before
     * onEnable has run.
     */
    public ChatFilterService chatFilterService() {
        return chatFilterService;
    }

    public PunishmentService punishmentService() {
        return punishmentService;
    }

    public PlayerIpService playerIpService() {
        return playerIpService;
    }

    public ReportService reportService() {
        return reportService;
    }

    public ReportsGui reportsGui() {
        return reportsGui;
    }

    public SusService susService() {
        return susService;
    }

    public SusGui susGui() {
        return susGui;
    }

    public NoteService noteService() {
        return noteService;
    }

    public ChatControlService chatControlService() {
        return chatControlService;
    }

    public FreezeService freezeService() {
        return freezeService;
    }

    /**
     * Both values must be non-blank and must not still contain the template text. For example, a
     * real url with the key left as YOUR_ANON_KEY_HERE returns false.
     */
    public boolean isSupabaseConfigured() {
        String url = getConfig().getString("supabase.url", "");
        String key = getConfig().getString("supabase.anon-key", "");
        return url != null && !url.isBlank() && !url.contains("your-project-id")
            && key != null && !key.isBlank() && !key.contains("YOUR_ANON_KEY_HERE");
    }

    /**
     * The value only needs to contain localhost:3000 to be rejected, whatever its path. The "none"
     * check ignores case, so NONE or None also return false.
     */
    public boolean isDiscordBotConfigured() {
        String botUrl = getConfig().getString("discord.bot-url", "");
        // Treat absent, empty, "none", or the localhost placeholder as not configured
        return botUrl != null && !botUrl.isBlank()
            && !botUrl.contains("localhost:3000")
            && !botUrl.equalsIgnoreCase("none");
    }
}
