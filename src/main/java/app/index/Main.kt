/*
 * Runs the workspace backend as a line-driven console: main builds a Main, opens the folder given,
 * then passes each standard-input line to handle. handle sends JSON-object lines to the
 * desktop-event bridge and runs a matching Tool. Otherwise it finds a public member function of
 * that name on the targets and binds its parameters from the line's JSON by reflection. Notifier
 * callbacks, flow events and answers all go through the one print function, so their lines
 * interleave.
 */
package app.index

import app.index.knowledge.FolderKnowledge
import com.altatix.ai.agent.ToolCall
import com.altatix.client.Json
import com.altatix.git.scope.RepoMetadataCache
import com.altatix.notification.Work
import com.altatix.workspace.DefaultWorkspaceManager
import com.altatix.workspace.Notifier
import com.altatix.workspace.ProjectRegistry
import com.altatix.workspace.TestFinder
import com.altatix.workspace.cone.ActiveConeManager
import com.altatix.workspace.watch.DefaultAgentWatcher
import com.altatix.workspace.watch.DesktopEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.JsonNode
import tools.jackson.databind.KeyDeserializer
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.module.SimpleModule
import java.lang.reflect.InvocationTargetException
import java.nio.file.Path
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.KVisibility
import kotlin.reflect.full.callSuspendBy
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.jvm.javaType

/**
 * The start: `java -jar <jar> [folder]`. Creates the backend as the desktop app does, opens the
 * folder, then reads standard input one command a line, standing in for the desktop UI and the agent:
 * `<tool_name> <json>` runs a tool, `<call> <json>` a public call of the manager, its IndexClient or
 * another class the UI uses; a line starting with `{` is a message from the desktop app's socket.
 */
class Main(private val print: (String) -> Unit) : AutoCloseable {

    /**
     * Each work item prints once when it begins and once more when its handle finishes, fails or
     * is cancelled.
     */
    private val notifier = object : Notifier {
        override fun onSearch(query: String) = print("event: search $query")

        override fun onFileOpened(path: String) = print("event: opened $path")

        override fun begin(work: Work): Notifier.Handle {
            print("event: ${work.kind} ${work.label}")
            return object : Notifier.Handle {
                override fun finish(summary: String) = print("event: ${work.kind} done $summary")

                override fun fail(message: String) = print("event: ${work.kind} failed $message")

                override fun cancel() = print("event: ${work.kind} cancelled")
            }
        }
    }

    /** The desktop app's file events; what it sends to the app prints as it is. */
    private val desktop = DesktopEvents({ print(it) })

    val manager = DefaultWorkspaceManager(
        ProjectRegistry.default(), notifier, { null }, false, { CrossingProvider.empty }, { false }, 40000,
        ActiveConeManager(), watcher = desktop,
    )

    private val repositories = GitRepositories()

    private val folderKnowledge = FolderKnowledge(manager)

    /** The codebase map the map tools read: that of the open folder. */
    private val knowledge: () -> ProjectKnowledge? = { folderKnowledge.takeIf { manager.activeRoot != null } }

    /**
     * The registry is attached while the manager is built, before main opens any folder.
     */
    private val caches = CacheRegistry().also { manager.attach(it) }

    /**
     * The watcher starts here and gets the active root as a lambda rather than a fixed path, since
     * no folder is open yet.
     */
    private val agents = DefaultAgentWatcher({ manager.activeRoot }).apply { start() }

    /** Prints what the UI would be told: ref moves, file changes and agents at work. */
    private val events = CoroutineScope(SupervisorJob() + Dispatchers.Default).apply {
        launch { manager.projectWatcher.refMoves.collect { print("event: ref ${it.repo} ${it.ref} ${it.old} -> ${it.new}") } }
        launch { manager.projectWatcher.changeLog.changeFlow(-1).collect { print("event: changes ${Json.write(it)}") } }
        // Empty agent lists are skipped, so only agents at work print an event.
        launch { agents.getResponsesFlow().collect { if (it.isNotEmpty()) print("event: agents ${Json.write(it)}") } }
    }

    /**
     * Tools are keyed by their own name, the first word of a line; handle tries tools first, so a
     * tool hides a call of the same name.
     */
    private val tools: Map<String, Tool> = listOf(
        SearchCodeTool(manager), ReadCodeTool(manager), OutlineTool(manager, knowledge), FindSymbolTool(manager),
        ListFilesTool(manager), DescribeClassTool(manager), FindReferencesTool(manager),
        FindTestsTool(TestFinder(manager.getListener())),
        GitLogTool(repositories) { manager.activeRoot }, GitShowTool(repositories) { manager.activeRoot },
        GitHistoryTool(repositories) { manager.activeRoot }, WorkspaceTopologyTool(manager),
        ArchitectureTool(knowledge), ConnectionPathTool(knowledge), DescribeDomainsTool(knowledge),
        DescribeImpactTool(knowledge), DescribeStartHereTool(knowledge), FindByRoleTool(knowledge),
    ).associateBy { it.name }

    /** The objects whose public calls the console offers, each with the type its calls are looked up on. */
    private val targets: List<Pair<Any, KClass<*>>> = listOf(
        manager to DefaultWorkspaceManager::class,
        manager.getListener() to IndexClient::class,
        GraphQueries(manager) to GraphQueries::class,
        ProjectFolderCreator to ProjectFolderCreator::class,
        GitRepositoryLister(manager, RepoScanner(), RepoMetadataCache()) to GitRepositoryLister::class,
        caches to CacheRegistry::class,
        manager.projectWatcher.changeLog to ChangeLog::class,
        agents to DefaultAgentWatcher::class,
        CodeExcerpt.Companion to CodeExcerpt.Companion::class,
    )

    /** Opens [folder], waits for its first index and prints the index status. */
    suspend fun open(folder: Path) {
        // A failed fetch is printed, and the status wait still follows.
        runCatching { manager.fetchGraph(folder, true) }.onFailure { print("Error: ${it.message}") }
        // Suspends until the status flow emits anything but "indexing", then prints that status.
        print(Json.write(manager.observeIndexStatus().first { it.status != "indexing" }))
    }

    /** Runs one console line and prints what it gives. */
    suspend fun handle(line: String) {
        val text = line.trim()
        if (text.isEmpty()) return
        if (text.startsWith("{")) return desktop.handleMessage(text)
        val name = text.substringBefore(' ')
        // A missing or blank rest becomes {}, so `name` alone and `name {}` both pass an empty
        // object.
        val args = Json.mapper.readTree(text.substringAfter(' ', "{}").ifBlank { "{}" })
        val tool = tools[name]
        try {
            if (tool != null) {
                print(tool.invoke(ToolCall(name, name, args)).text)
            } else {
                val result = call(name, args)
                // A Unit result prints "done"; any other result is written as JSON.
                print(if (result == Unit) "done" else Json.write(result))
            }
        } catch (error: Exception) {
            // The desktop app gets a failed call as an error answer; the console goes on.
            print("Error: ${((error as? InvocationTargetException)?.targetException ?: error).message}")
        }
    }

    private suspend fun call(name: String, args: JsonNode): Any? {
        for ((target, type) in targets) {
            // A fitting function is the first public one of that name whose parameters after the
            // receiver are each optional, nullable, a CodeIndex or present in the JSON. Targets
            // are tried in list order, so an earlier target's match wins.
            val function = type.memberFunctions.filter { it.name == name && it.visibility == KVisibility.PUBLIC }
                .firstOrNull { fn -> fn.parameters.drop(1).all { it.isOptional || it.type.isMarkedNullable || it.type.classifier == CodeIndex::class || args.has(it.name) } }
                ?: continue
            return invoke(function, target, args)
        }
        // This is also reached when the name exists but a required argument is missing from the
        // JSON.
        throw ToolException(404, "Unknown tool or call: $name")
    }

    private suspend fun invoke(function: KFunction<*>, target: Any, args: JsonNode): Any? {
        // parameters[0] is a member function's receiver, bound to the object the function was
        // found on.
        val values = mutableMapOf<KParameter, Any?>(function.parameters[0] to target)
        for (parameter in function.parameters.drop(1)) {
            // A call that works on the index (CodeExcerpt's) gets the open one.
            if (parameter.type.classifier == CodeIndex::class) {
                values[parameter] = manager
                continue
            }
            val node = args.get(parameter.name)
            if (node == null || node.isNull) {
                // An optional parameter that is absent or null in the JSON keeps its default; any
                // other is passed null.
                if (!parameter.isOptional) values[parameter] = null
                continue
            }
            // Converting to the parameter's full generic Java type gives lists and maps typed
            // elements, and Path map keys are built by PathKeys.
            values[parameter] = arguments.convertValue(node, arguments.constructType(parameter.type.javaType))
        }
        return function.callSuspendBy(values)
    }

    override fun close() {
        // The event collectors stop before the watcher and manager they read from are closed.
        events.cancel()
        agents.close()
        manager.close()
    }

    /**
     * The argument mapper is rebuilt from the shared Json mapper, which leaves that mapper
     * unchanged and adds only the Path key module.
     */
    companion object {
        /** Reads a call's JSON fields; maps keyed by path take the path's text. */
        private val arguments = (Json.mapper as JsonMapper).rebuild()
            .addModule(SimpleModule().addKeyDeserializer(Path::class.java, PathKeys()))
            .build()

        private class PathKeys : KeyDeserializer() {
            // A JSON key such as "src/a.kt" becomes Path.of("src/a.kt"), so Map<Path, …>
            // parameters can be filled.
            override fun deserializeKey(key: String, context: DeserializationContext): Any = Path.of(key)
        }

        @JvmStatic
        fun main(args: Array<String>) = runBlocking {
            Main(::println).use { main ->
                args.firstOrNull()?.let { main.open(Path.of(it).toAbsolutePath()) }
                // readLine gives null at end of input, which ends the loop; each line is handled
                // in full before the next is read.
                generateSequence(::readLine).forEach { main.handle(it) }
            }
        }
    }
}
