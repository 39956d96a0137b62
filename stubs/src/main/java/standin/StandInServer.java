// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Hopper;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in Minecraft server, not a real one: started in a server folder, it loads plugins/*.jar,
 * runs 20 ticks a second and takes console lines on standard input. It has two worlds and no
 * world generation, physics, networking or mob AI. Tests create it in-process and call
 * {@link #tick()} themselves.
 */
public class StandInServer {

    public static final String VERSION = "StandIn-1.0 (MC: 26.2)";
    public static final String BUKKIT_VERSION = "26.2-R0.1-SNAPSHOT";

    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final List<World> worlds = Arrays.asList(new World("world"), new World("world_nether"));
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Queue<String> consoleLines = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private volatile long tickDelayMillis;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Runs the server in the current folder until a "stop" line. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) server.loadJar(jar);
        }
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) server.consoleLines.add(line);
            } catch (Exception e) {
                server.print("[WARNING] Console closed: " + e);
            }
        }, "console");
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            long next = System.nanoTime() + 50_000_000L + server.tickDelayMillis * 1_000_000L;
            server.tick();
            long waitMillis = (next - System.nanoTime()) / 1_000_000L;
            if (waitMillis > 0) Thread.sleep(waitMillis);
        }
        System.exit(0);
    }

    /** Loads a plugin jar with a class loader of its own. */
    public void loadJar(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        try (InputStream yml = loader.findResource("plugin.yml").openStream()) {
            enable(yml, loader);
        }
    }

    /** Creates the main class that plugin.yml names, enables it and fires PluginEnableEvent. */
    public JavaPlugin enable(InputStream pluginYml, ClassLoader loader) throws Exception {
        PluginDescriptionFile description = new PluginDescriptionFile(pluginYml);
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
        // Only each command's own name from plugin.yml is registered here, so aliases declared
        // there are never found by dispatch, unlike Bukkit, which registers a plugin's command
        // aliases too.
        for (String command : description.getCommands()) commands.put(command, new PluginCommand());
        plugins.add(plugin);
        print("[INFO] Enabling " + description.getName() + " v" + description.getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            print("[SEVERE] Error while enabling " + description.getName() + ": " + t);
            t.printStackTrace(out);
            disable(plugin);
            return plugin;
        }
        pluginManager.callEvent(new PluginEnableEvent(plugin));
        return plugin;
    }

    /** onDisable, then PluginDisableEvent; the plugin's tasks and listeners are removed. */
    public void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        print("[INFO] Disabling " + plugin.getName());
        plugin.setEnabled(false);
        pluginManager.callEvent(new PluginDisableEvent(plugin));
        scheduler.cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    /** One tick: worlds age, due tasks run, then the console lines that came in. */
    public void tick() throws InterruptedException {
        for (World world : worlds) world.tick();
        scheduler.tick();
        String line;
        while ((line = consoleLines.poll()) != null) {
            try {
                line(line);
            } catch (RuntimeException e) {
                print("[WARNING] " + e);
            }
        }
        if (tickDelayMillis > 0) Thread.sleep(tickDelayMillis);
    }

    /** Runs one console line now. */
    public void line(String line) {
        String[] p = line.trim().split(" +");
        switch (p[0]) {
            case "join":
                join(p[1], p.length > 2 ? p[2] : "en_us", p.length > 3 && p[3].equals("op"));
                break;
            case "quit":
                quit(players.get(p[1]));
                break;
            case "as":
                dispatch(players.get(p[1]), line.trim().split(" +", 3)[2], false);
                break;
            case "tab":
                dispatch(console, line.substring(line.indexOf("tab ") + 4), true);
                break;
            case "spawn":
                spawn(p);
                break;
            case "redstone":
                redstone(p);
                break;
            case "hopper":
                InventoryMoveItemEvent move = new InventoryMoveItemEvent(new Inventory(new Hopper(location(p))));
                pluginManager.callEvent(move);
                print(move.isCancelled() ? "blocked" : "moved");
                break;
            case "tickdelay":
                tickDelayMillis = Long.parseLong(p[1]);
                break;
            case "stop":
                stop();
                break;
            default:
                dispatch(console, line.trim(), false);
        }
    }

    /** Runs a plugin command, or prints its completions when tab is set (a trailing space kept). */
    private void dispatch(CommandSender sender, String commandLine, boolean tab) {
        if (commandLine.startsWith("/")) commandLine = commandLine.substring(1);
        String[] parts = tab ? commandLine.split(" ", -1) : commandLine.split(" +");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || sender == null) {
            print("Unknown command or player.");
            return;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (tab) print(String.join(" ", command.tabComplete(sender, parts[0], args)));
        else command.execute(sender, parts[0], args);
    }

    private void join(String name, String locale, boolean op) {
        Player player = new Player(this, name, locale, op, new Location(worlds.get(0), 0, 64, 0));
        players.put(name, player);
        // Every joining player starts at 0, 64, 0 in the first world with no saved position,
        // unlike a real server, which puts a returning player back where they left.
        worlds.get(0).addEntity(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.values().remove(player);
        player.getLocation().getWorld().removeEntity(player);
    }

    /** spawn world x y z type [count] [reason] [name]: each through its spawn event. */
    private void spawn(String[] p) {
        int count = p.length > 6 ? Integer.parseInt(p[6]) : 1;
        CreatureSpawnEvent.SpawnReason reason = p.length > 7
                ? CreatureSpawnEvent.SpawnReason.valueOf(p[7].toUpperCase()) : CreatureSpawnEvent.SpawnReason.NATURAL;
        String name = p.length > 8 ? String.join(" ", Arrays.copyOfRange(p, 8, p.length)) : null;
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            Entity entity = create(p[5], location(p), name);
            boolean cancelled = false;
            if (entity instanceof Item) {
                ItemSpawnEvent event = new ItemSpawnEvent((Item) entity);
                pluginManager.callEvent(event);
                cancelled = event.isCancelled();
            } else if (entity instanceof LivingEntity) {
                entity.setCustomName(name);
                CreatureSpawnEvent event = new CreatureSpawnEvent((LivingEntity) entity, reason);
                pluginManager.callEvent(event);
                cancelled = event.isCancelled();
            }
            if (!cancelled) {
                entity.getLocation().getWorld().addEntity(entity);
                spawned++;
            }
        }
        print("spawned " + spawned + ", cancelled " + (count - spawned));
    }

    private Entity create(String type, Location at, String name) {
        if (type.startsWith("ITEM:")) {
            String[] item = type.split(":");
            return new Item(at, new ItemStack(item[1], Integer.parseInt(item[2]), name == null ? null : new ItemMeta(name)));
        }
        switch (EntityType.valueOf(type)) {
            case ZOMBIE:
            case SKELETON:
                return new Monster(EntityType.valueOf(type), at);
            case COW:
                return new Animals(EntityType.COW, at);
            case WOLF:
                return new Wolf(at);
            case ARMOR_STAND:
                return new ArmorStand(at);
            case ARROW:
                return new Arrow(at);
            case EXPERIENCE_ORB:
                return new ExperienceOrb(at);
            default:
                throw new IllegalArgumentException("Cannot spawn " + type);
        }
    }

    /** redstone world x y z [times]: each time the block's current is to go from 0 to 15. */
    private void redstone(String[] p) {
        Location at = location(p);
        Block block = new Block(at.getWorld(), at.getBlockX(), at.getBlockZ());
        int times = p.length > 5 ? Integer.parseInt(p[5]) : 1;
        int changed = 0;
        for (int i = 0; i < times; i++) {
            BlockRedstoneEvent event = new BlockRedstoneEvent(block, 0, 15);
            pluginManager.callEvent(event);
            if (event.getNewCurrent() != event.getOldCurrent()) changed++;
        }
        print(changed + " changed, " + (times - changed) + " held");
    }

    /** The location given by the words world x y z after the line's first word. */
    private Location location(String[] p) {
        World world = worlds.stream().filter(w -> w.getName().equals(p[1])).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No world " + p[1]));
        return new Location(world, Double.parseDouble(p[2]), Double.parseDouble(p[3]), Double.parseDouble(p[4]));
    }

    /** Disables the plugins in reverse order and ends the tick loop. */
    public void stop() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        for (JavaPlugin plugin : reversed) disable(plugin);
        running = false;
        try {
            scheduler.shutdown();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Prints a line with its colour codes removed. */
    public synchronized void print(String text) {
        out.println(text.replaceAll("\u00A7.", ""));
        out.flush();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public Collection<Player> getOnlinePlayers() {
        // Returns a fresh copy, so later joins and quits do not show in it, unlike Bukkit, whose
        // online-player collection is a live view that cannot be modified.
        return new ArrayList<>(players.values());
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }
}
