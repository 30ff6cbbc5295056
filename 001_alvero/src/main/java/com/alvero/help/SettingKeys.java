/*
 * Defines shared HelpTopic constants, each one instance created in its field declaration during
 * class initialization and named after its topic string in upper case. The top-level fields use
 * the one-argument HelpTopic constructor, while each of the four nested holder classes passes one
 * fixed DocProduct to every field it declares. Some topic strings appear in more than one group,
 * and there the DocProduct argument is the only constructor argument that differs, as with
 * SettingKeys.INDEX, BuildKeys.INDEX and CloudKeys.INDEX. HelpTopic is the key type of
 * SettingEntry, so these constants can serve as its keys. Within each class the fields follow
 * alphabetical order of their topic strings.
 */
package com.alvero.help;

import com.alvero.annotations.NotNull;

/**
 * The class keeps no instance state and is used only through its static fields and static nested
 * classes.
 */
public class SettingKeys {

  @NotNull public static final HelpTopic ACTIVATION = new HelpTopic("activation");
  @NotNull public static final HelpTopic AGES = new HelpTopic("ages");
  /**
   * Order follows the topic string, not the field name: an underscore sorts before a lower-case
   * letter, so every "alloc_" string comes ahead of "allocation_profiling".
   */
  @NotNull public static final HelpTopic ALLOC_CLASS = new HelpTopic("alloc_class");
  @NotNull public static final HelpTopic ALLOC_FLAME_GRAPH = new HelpTopic("alloc_flame_graph");
  @NotNull public static final HelpTopic ALLOC_HOT_SPOTS_BY_COUNT = new HelpTopic("alloc_hot_spots_by_count");
  @NotNull public static final HelpTopic ALLOC_HOT_SPOTS_BY_SIZE = new HelpTopic("alloc_hot_spots_by_size");
  @NotNull public static final HelpTopic ALLOC_METHOD_BACK_TRACES = new HelpTopic("alloc_method_back_traces");
  @NotNull public static final HelpTopic ALLOC_METHOD_LIST = new HelpTopic("alloc_method_list");
  @NotNull public static final HelpTopic ALLOC_METHOD_MERGED_CALLEES = new HelpTopic("alloc_method_merged_callees");
  @NotNull public static final HelpTopic ALLOC_TELEMETRY = new HelpTopic("alloc_telemetry");
  @NotNull public static final HelpTopic ALLOC_TREE_ALL_THREADS_MERGED = new HelpTopic("alloc_tree_all_threads_merged");
  @NotNull public static final HelpTopic ALLOC_TREE_BY_THREAD = new HelpTopic("alloc_tree_by_thread");
  @NotNull public static final HelpTopic ALLOCATION_PROFILING = new HelpTopic("allocation_profiling");
  @NotNull public static final HelpTopic ANNOTATION = new HelpTopic("annotation");
  @NotNull public static final HelpTopic API = new HelpTopic("api");
  @NotNull public static final HelpTopic ARCHITECTURE = new HelpTopic("architecture");
  @NotNull public static final HelpTopic ATTACH = new HelpTopic("attach");
  @NotNull public static final HelpTopic AWS_SSM = new HelpTopic("aws_ssm");
  /**
   * CLASS_TREE precedes CLASSES for the same reason: "class_" sorts before "classe" because '_' is
   * below 'e'.
   */
  @NotNull public static final HelpTopic CLASS_HIERARCHY = new HelpTopic("class_hierarchy");
  @NotNull public static final HelpTopic CLASS_LIST = new HelpTopic("class_list");
  @NotNull public static final HelpTopic CLASS_TREE = new HelpTopic("class_tree");
  @NotNull public static final HelpTopic CLASSES = new HelpTopic("classes");
  @NotNull public static final HelpTopic COMMAND_LINE = new HelpTopic("command_line");
  @NotNull public static final HelpTopic COMPARE_MEM_SNAPSHOTS = new HelpTopic("compare_mem_snapshots");
  @NotNull public static final HelpTopic COMPARE_PERF_SNAPSHOTS = new HelpTopic("compare_perf_snapshots");
  @NotNull public static final HelpTopic CONNECT = new HelpTopic("connect");
  @NotNull public static final HelpTopic CONNECTION_BROKER = new HelpTopic("connection_broker");
  /**
   * The rule also applies deeper into a string: "cpu_call_tree_merged" precedes
   * "cpu_callee_list_view" because the two first differ at '_' against 'e'.
   */
  @NotNull public static final HelpTopic CPU_CALL_TREE_BY_THREAD = new HelpTopic("cpu_call_tree_by_thread");
  @NotNull public static final HelpTopic CPU_CALL_TREE_MERGED = new HelpTopic("cpu_call_tree_merged");
  @NotNull public static final HelpTopic CPU_CALLEE_LIST_VIEW = new HelpTopic("cpu_callee_list_view");
  @NotNull public static final HelpTopic CPU_FLAME_GRAPH = new HelpTopic("cpu_flame_graph");
  @NotNull public static final HelpTopic CPU_HIGH_LEVEL = new HelpTopic("cpu_high_level");
  @NotNull public static final HelpTopic CPU_HOT_SPOTS = new HelpTopic("cpu_hot_spots");
  @NotNull public static final HelpTopic CPU_METHOD_BACK_TRACES = new HelpTopic("cpu_method_back_traces");
  @NotNull public static final HelpTopic CPU_METHOD_LIST = new HelpTopic("cpu_method_list");
  @NotNull public static final HelpTopic CPU_METHOD_MERGED_CALLEES = new HelpTopic("cpu_method_merged_callees");
  @NotNull public static final HelpTopic CPU_PROFILING = new HelpTopic("cpu_profiling");
  @NotNull public static final HelpTopic CPU_PROFILING_MODES = new HelpTopic("cpu_profiling_modes");
  @NotNull public static final HelpTopic CPU_TAB = new HelpTopic("cpu_tab");
  @NotNull public static final HelpTopic CPU_TELEMETRY = new HelpTopic("cpu_telemetry");
  @NotNull public static final HelpTopic CPU_USAGE_ESTIMATION = new HelpTopic("cpu_usage_estimation");
  @NotNull public static final HelpTopic CPU_WHAT_IF = new HelpTopic("cpu_what_if");
  @NotNull public static final HelpTopic DEOBFUSCATION = new HelpTopic("deobfuscation");
  @NotNull public static final HelpTopic DIRECT_CONNECT = new HelpTopic("direct_connect");
  @NotNull public static final HelpTopic DOCKER = new HelpTopic("docker");
  @NotNull public static final HelpTopic DOCKER_BROKER = new HelpTopic("docker_broker");
  @NotNull public static final HelpTopic DOCKER_DIRECT = new HelpTopic("docker_direct");
  @NotNull public static final HelpTopic DOMINATORS = new HelpTopic("dominators");
  @NotNull public static final HelpTopic EVENT_INSPECTIONS = new HelpTopic("event_inspections");
  @NotNull public static final HelpTopic EXCEPTION_CLASS = new HelpTopic("exception_class");
  @NotNull public static final HelpTopic EXCEPTION_FLAME_GRAPH = new HelpTopic("exception_flame_graph");
  @NotNull public static final HelpTopic EXCEPTION_PROFILING = new HelpTopic("exception_profiling");
  @NotNull public static final HelpTopic EXCEPTION_TELEMETRY = new HelpTopic("exception_telemetry");
  @NotNull public static final HelpTopic EXCEPTION_TREE_ALL_THREADS_MERGED = new HelpTopic("exception_tree_all_threads_merged");
  @NotNull public static final HelpTopic EXCEPTION_TREE_BY_THREAD = new HelpTopic("exception_tree_by_thread");
  @NotNull public static final HelpTopic EXCESSIVE_GC = new HelpTopic("excessive_gc");
  @NotNull public static final HelpTopic EXPORT = new HelpTopic("export");
  @NotNull public static final HelpTopic FILTERS = new HelpTopic("filters");
  @NotNull public static final HelpTopic FROZEN_THREADS = new HelpTopic("frozen_threads");
  @NotNull public static final HelpTopic GC_ROOTS = new HelpTopic("gc_roots");
  @NotNull public static final HelpTopic GC_ROOTS_VIEW = new HelpTopic("gc_roots_view");
  @NotNull public static final HelpTopic GENERATIONS = new HelpTopic("generations");
  @NotNull public static final HelpTopic HIGH_MEMORY_USAGE = new HelpTopic("high_memory_usage");
  @NotNull public static final HelpTopic HTTP_API = new HelpTopic("http_api");
  @NotNull public static final HelpTopic IDE_INTEGRATION = new HelpTopic("ide_integration");
  /**
   * The string "index" is also built in BuildKeys and CloudKeys with their own DocProduct values.
   * These are three separate objects, so code outside a nested class must qualify the name, for
   * example SettingKeys.BuildKeys.INDEX, to reach a nested one.
   */
  @NotNull public static final HelpTopic INDEX = new HelpTopic("index");
  @NotNull public static final HelpTopic INSPECTIONS = new HelpTopic("inspections");
  @NotNull public static final HelpTopic INSPECTIONS_MEM = new HelpTopic("inspections_mem");
  /**
   * Shares its topic string with BuildKeys.INSTALLATION; the two differ only in that this one is
   * built without a DocProduct.
   */
  @NotNull public static final HelpTopic INSTALLATION = new HelpTopic("installation");
  /**
   * "mem_telemetry" precedes "memory_actions" because '_' sorts before 'o', so the short prefix
   * stays ahead of the longer word.
   */
  @NotNull public static final HelpTopic MEM_TELEMETRY = new HelpTopic("mem_telemetry");
  @NotNull public static final HelpTopic MEMORY_ACTIONS = new HelpTopic("memory_actions");
  @NotNull public static final HelpTopic MEMORY_LEAKS = new HelpTopic("memory_leaks");
  @NotNull public static final HelpTopic MEMORY_PROFILING = new HelpTopic("memory_profiling");
  @NotNull public static final HelpTopic MEMORY_SNAPSHOT = new HelpTopic("memory_snapshot");
  @NotNull public static final HelpTopic MEMORY_TAB = new HelpTopic("memory_tab");
  @NotNull public static final HelpTopic MERGED_PATHS = new HelpTopic("merged_paths");
  @NotNull public static final HelpTopic OBJ_EXPLORER = new HelpTopic("obj_explorer");
  @NotNull public static final HelpTopic OBJECTS_BY_CATEGORY = new HelpTopic("objects_by_category");
  @NotNull public static final HelpTopic OVERHEAD = new HelpTopic("overhead");
  @NotNull public static final HelpTopic PATHS = new HelpTopic("paths");
  /**
   * "perf_snapshot" sorts before "performance_bottlenecks" because '_' comes before 'o' after the
   * shared "perf".
   */
  @NotNull public static final HelpTopic PERF_SNAPSHOT = new HelpTopic("perf_snapshot");
  @NotNull public static final HelpTopic PERFORMANCE_BOTTLENECKS = new HelpTopic("performance_bottlenecks");
  @NotNull public static final HelpTopic PERFORMANCE_PROBLEMS = new HelpTopic("performance_problems");
  @NotNull public static final HelpTopic PERIODIC = new HelpTopic("periodic");
  /**
   * A further probes_ui string, "probes_ui_table_messages", is declared in ProbeKeys with a
   * DocProduct rather than here, so this block does not hold every probes_ui topic.
   */
  @NotNull public static final HelpTopic PROBES = new HelpTopic("probes");
  @NotNull public static final HelpTopic PROBES_UI = new HelpTopic("probes_ui");
  @NotNull public static final HelpTopic PROBES_UI_CALL_TREE = new HelpTopic("probes_ui_call_tree");
  @NotNull public static final HelpTopic PROBES_UI_NAVIGATION = new HelpTopic("probes_ui_navigation");
  @NotNull public static final HelpTopic PROBES_UI_RANGE = new HelpTopic("probes_ui_range");
  @NotNull public static final HelpTopic PROBES_UI_STACKS = new HelpTopic("probes_ui_stacks");
  @NotNull public static final HelpTopic PROBES_UI_TABLES = new HelpTopic("probes_ui_tables");
  @NotNull public static final HelpTopic PROBES_UI_TIMELINE = new HelpTopic("probes_ui_timeline");
  @NotNull public static final HelpTopic PROXY = new HelpTopic("proxy");
  @NotNull public static final HelpTopic QUICK_INFO = new HelpTopic("quick_info");
  @NotNull public static final HelpTopic REGISTER_PROBES = new HelpTopic("register_probes");
  @NotNull public static final HelpTopic REMOTE_PROFILING = new HelpTopic("remote_profiling");
  @NotNull public static final HelpTopic RUNNING_PROFILER = new HelpTopic("running_profiler");
  @NotNull public static final HelpTopic SAMPLING = new HelpTopic("sampling");
  @NotNull public static final HelpTopic SAMPLING_SETTINGS = new HelpTopic("sampling_settings");
  @NotNull public static final HelpTopic SETTINGS = new HelpTopic("settings");
  @NotNull public static final HelpTopic SHALLOW_SIZE_VIEW = new HelpTopic("shallow_size_view");
  @NotNull public static final HelpTopic SIZES = new HelpTopic("sizes");
  /**
   * The snapshot strings order as "snapshot_dir", "snapshot_on_high_memory_usage", then
   * "snapshots", because both underscore forms sort ahead of the plural.
   */
  @NotNull public static final HelpTopic SNAPSHOT_DIR = new HelpTopic("snapshot_dir");
  @NotNull public static final HelpTopic SNAPSHOT_ON_HIGH_MEMORY_USAGE = new HelpTopic("snapshot_on_high_memory_usage");
  @NotNull public static final HelpTopic SNAPSHOTS = new HelpTopic("snapshots");
  @NotNull public static final HelpTopic SSH_ACCESS = new HelpTopic("ssh_access");
  @NotNull public static final HelpTopic START_PROFILING = new HelpTopic("start_profiling");
  @NotNull public static final HelpTopic STARTUP_OPTIONS = new HelpTopic("startup_options");
  @NotNull public static final HelpTopic SUMMARY = new HelpTopic("summary");
  /**
   * This string is built three times in the class: here without a DocProduct, and in BuildKeys and
   * CloudKeys with their own values.
   */
  @NotNull public static final HelpTopic SYSTEM_REQUIREMENTS = new HelpTopic("system_requirements");
  /**
   * BuildKeys declares a TELEMETRY of its own with the same string; the two objects differ in the
   * DocProduct argument.
   */
  @NotNull public static final HelpTopic TELEMETRY = new HelpTopic("telemetry");
  @NotNull public static final HelpTopic THREAD_PROFILING = new HelpTopic("thread_profiling");
  @NotNull public static final HelpTopic THREAD_STATES = new HelpTopic("thread_states");
  @NotNull public static final HelpTopic THREAD_TELEMETRY = new HelpTopic("thread_telemetry");
  @NotNull public static final HelpTopic TIMES = new HelpTopic("times");
  @NotNull public static final HelpTopic TRACING = new HelpTopic("tracing");
  @NotNull public static final HelpTopic TRACING_SETTINGS = new HelpTopic("tracing_settings");
  @NotNull public static final HelpTopic TRIGGERS = new HelpTopic("triggers");
  @NotNull public static final HelpTopic TROUBLESHOOTING = new HelpTopic("troubleshooting");
  @NotNull public static final HelpTopic UNINSTALL = new HelpTopic("uninstall");
  @NotNull public static final HelpTopic WELCOME = new HelpTopic("welcome");

  /**
   * Every field here passes DocProduct.YJP. As a static nested class it is initialized separately
   * from SettingKeys, on the first use of one of its own fields. None of its field names repeat a
   * top-level name, so a simple name here is never shadowed.
   */
  public static class ProbeKeys {
    @NotNull public static final HelpTopic AGENT = new HelpTopic("agent", DocProduct.YJP);
    @NotNull public static final HelpTopic ALLOC_CLASSIC = new HelpTopic("alloc_classic", DocProduct.YJP);
    @NotNull public static final HelpTopic ALLOC_HEAP_SAMPLING = new HelpTopic("alloc_heap_sampling", DocProduct.YJP);
    @NotNull public static final HelpTopic ALLOC_OBJECT_COUNTING = new HelpTopic("alloc_object_counting", DocProduct.YJP);
    /**
     * The outer ordering rule holds here too: "alloc_object_counting" precedes
     * "allocation_profiling_modes" because '_' sorts before 'a'.
     */
    @NotNull public static final HelpTopic ALLOCATION_PROFILING_MODES = new HelpTopic("allocation_profiling_modes", DocProduct.YJP);
    @NotNull public static final HelpTopic ANNOT_CLASSREF = new HelpTopic("annot_classref", DocProduct.YJP);
    @NotNull public static final HelpTopic ANNOT_METHODNAME = new HelpTopic("annot_methodname", DocProduct.YJP);
    @NotNull public static final HelpTopic ANNOT_METHODPARAMETERTYPES = new HelpTopic("annot_methodparametertypes", DocProduct.YJP);
    @NotNull public static final HelpTopic ANNOT_METHODSIGNATURE = new HelpTopic("annot_methodsignature", DocProduct.YJP);
    /**
     * After the "annot_" prefix each of these topic strings is written as one word, so
     * "annot_methodtimems" sorts before "annot_methodtimens" on a single letter, 'm' against 'n'.
     */
    @NotNull public static final HelpTopic ANNOT_METHODTIMEMS = new HelpTopic("annot_methodtimems", DocProduct.YJP);
    @NotNull public static final HelpTopic ANNOT_METHODTIMENS = new HelpTopic("annot_methodtimens", DocProduct.YJP);
    @NotNull public static final HelpTopic ANNOT_ONENTERRESULT = new HelpTopic("annot_onenterresult", DocProduct.YJP);
    @NotNull public static final HelpTopic ANNOT_PARAM = new HelpTopic("annot_param", DocProduct.YJP);
    @NotNull public static final HelpTopic ANNOT_PARAMS = new HelpTopic("annot_params", DocProduct.YJP);
    @NotNull public static final HelpTopic ANNOT_RETURNVALUE = new HelpTopic("annot_returnvalue", DocProduct.YJP);
    @NotNull public static final HelpTopic ANNOT_THIS = new HelpTopic("annot_this", DocProduct.YJP);
    @NotNull public static final HelpTopic ANNOT_THROWNEXCEPTION = new HelpTopic("annot_thrownexception", DocProduct.YJP);
    @NotNull public static final HelpTopic ASYNC_SAMPLING = new HelpTopic("async_sampling", DocProduct.YJP);
    @NotNull public static final HelpTopic AWTEVENTS = new HelpTopic("awtevents", DocProduct.YJP);
    @NotNull public static final HelpTopic BUILTIN_PROBES = new HelpTopic("builtin_probes", DocProduct.YJP);
    @NotNull public static final HelpTopic CALL_COUNTING = new HelpTopic("call_counting", DocProduct.YJP);
    @NotNull public static final HelpTopic CLASS_LOADER = new HelpTopic("class_loader", DocProduct.YJP);
    /**
     * CLASS_LOADER and CLASSLOADING are distinct topics whose strings differ only by the
     * underscore, and "class_loader" sorts first.
     */
    @NotNull public static final HelpTopic CLASSLOADING = new HelpTopic("classloading", DocProduct.YJP);
    @NotNull public static final HelpTopic COMPILE_PROBES = new HelpTopic("compile_probes", DocProduct.YJP);
    @NotNull public static final HelpTopic DATA_STORAGE = new HelpTopic("data_storage", DocProduct.YJP);
    @NotNull public static final HelpTopic DEADLOCKS = new HelpTopic("deadlocks", DocProduct.YJP);
    /**
     * A digit sorts below a letter, so "ec2" precedes "eclipse".
     */
    @NotNull public static final HelpTopic EC2 = new HelpTopic("ec2", DocProduct.YJP);
    @NotNull public static final HelpTopic ECLIPSE = new HelpTopic("eclipse", DocProduct.YJP);
    @NotNull public static final HelpTopic EVENT_KINDS = new HelpTopic("event_kinds", DocProduct.YJP);
    @NotNull public static final HelpTopic EVENT_METHOD_CALL = new HelpTopic("event_method_call", DocProduct.YJP);
    @NotNull public static final HelpTopic HPROF = new HelpTopic("hprof", DocProduct.YJP);
    @NotNull public static final HelpTopic IDEA = new HelpTopic("idea", DocProduct.YJP);
    @NotNull public static final HelpTopic INTEGRATION_WIZARD = new HelpTopic("integration_wizard", DocProduct.YJP);
    @NotNull public static final HelpTopic JFR = new HelpTopic("jfr", DocProduct.YJP);
    @NotNull public static final HelpTopic LANGUAGE = new HelpTopic("language", DocProduct.YJP);
    @NotNull public static final HelpTopic MEM_STRUCTURE = new HelpTopic("mem_structure", DocProduct.YJP);
    @NotNull public static final HelpTopic METHOD_PATTERN = new HelpTopic("method_pattern", DocProduct.YJP);
    @NotNull public static final HelpTopic MONITOR_CLASS = new HelpTopic("monitor_class", DocProduct.YJP);
    @NotNull public static final HelpTopic MONITOR_FLAME_GRAPH = new HelpTopic("monitor_flame_graph", DocProduct.YJP);
    @NotNull public static final HelpTopic MONITOR_OWNER_THREAD = new HelpTopic("monitor_owner_thread", DocProduct.YJP);
    @NotNull public static final HelpTopic MONITOR_PROFILING = new HelpTopic("monitor_profiling", DocProduct.YJP);
    @NotNull public static final HelpTopic MONITOR_WAIT_TREE_ALL_THREADS_MERGED = new HelpTopic("monitor_wait_tree_all_threads_merged", DocProduct.YJP);
    @NotNull public static final HelpTopic MONITOR_WAIT_TREE_BY_THREAD = new HelpTopic("monitor_wait_tree_by_thread", DocProduct.YJP);
    @NotNull public static final HelpTopic MYECLIPSE = new HelpTopic("myeclipse", DocProduct.YJP);
    @NotNull public static final HelpTopic NETBEANS = new HelpTopic("netbeans", DocProduct.YJP);
    @NotNull public static final HelpTopic ONENTER = new HelpTopic("onenter", DocProduct.YJP);
    @NotNull public static final HelpTopic ONEXCEPTION = new HelpTopic("onexception", DocProduct.YJP);
    /**
     * "onexception" precedes "onexit" because, after the shared "onex", 'c' sorts before 'i'.
     */
    @NotNull public static final HelpTopic ONEXIT = new HelpTopic("onexit", DocProduct.YJP);
    @NotNull public static final HelpTopic ONRETURN = new HelpTopic("onreturn", DocProduct.YJP);
    @NotNull public static final HelpTopic OUT_OF_MEMORY = new HelpTopic("out_of_memory", DocProduct.YJP);
    @NotNull public static final HelpTopic PERMGEN = new HelpTopic("permgen", DocProduct.YJP);
    @NotNull public static final HelpTopic PERSISTENT_ID = new HelpTopic("persistent_id", DocProduct.YJP);
    @NotNull public static final HelpTopic PHD = new HelpTopic("phd", DocProduct.YJP);
    /**
     * "probe_class" and "probe_class_rules" precede "probes_ui_table_messages": a string that is a
     * prefix of another sorts first, and '_' after "probe" sorts before 's'.
     */
    @NotNull public static final HelpTopic PROBE_CLASS = new HelpTopic("probe_class", DocProduct.YJP);
    @NotNull public static final HelpTopic PROBE_CLASS_RULES = new HelpTopic("probe_class_rules", DocProduct.YJP);
    @NotNull public static final HelpTopic PROBES_UI_TABLE_MESSAGES = new HelpTopic("probes_ui_table_messages", DocProduct.YJP);
    @NotNull public static final HelpTopic REACHABILITY = new HelpTopic("reachability", DocProduct.YJP);
    @NotNull public static final HelpTopic SCALABILITY = new HelpTopic("scalability", DocProduct.YJP);
    @NotNull public static final HelpTopic TABLE_API = new HelpTopic("table_api", DocProduct.YJP);
    @NotNull public static final HelpTopic TABLES = new HelpTopic("tables", DocProduct.YJP);
    @NotNull public static final HelpTopic THREADS_PROBE = new HelpTopic("threads_probe", DocProduct.YJP);
    @NotNull public static final HelpTopic UNREGISTER_PROBES = new HelpTopic("unregister_probes", DocProduct.YJP);
    @NotNull public static final HelpTopic VTHREADS = new HelpTopic("vthreads", DocProduct.YJP);
  }

  /**
   * Every field here passes DocProduct.YNP. None of its names repeat an outer field;
   * COMMAND_LINE_TOOL and the outer COMMAND_LINE are separate topics.
   */
  public static class LauncherKeys {
    @NotNull public static final HelpTopic AZURE_LINUX = new HelpTopic("azure_linux", DocProduct.YNP);
    @NotNull public static final HelpTopic AZURE_WINDOWS = new HelpTopic("azure_windows", DocProduct.YNP);
    @NotNull public static final HelpTopic COMMAND_LINE_TOOL = new HelpTopic("command_line_tool", DocProduct.YNP);
    @NotNull public static final HelpTopic MODULES = new HelpTopic("modules", DocProduct.YNP);
    /**
     * The four profile_local topics sort by suffix: all, iis, manual, standalone.
     */
    @NotNull public static final HelpTopic PROFILE_LOCAL_ALL = new HelpTopic("profile_local_all", DocProduct.YNP);
    @NotNull public static final HelpTopic PROFILE_LOCAL_IIS = new HelpTopic("profile_local_iis", DocProduct.YNP);
    @NotNull public static final HelpTopic PROFILE_LOCAL_MANUAL = new HelpTopic("profile_local_manual", DocProduct.YNP);
    @NotNull public static final HelpTopic PROFILE_LOCAL_STANDALONE = new HelpTopic("profile_local_standalone", DocProduct.YNP);
    @NotNull public static final HelpTopic RIDER = new HelpTopic("rider", DocProduct.YNP);
    @NotNull public static final HelpTopic VISUAL_STUDIO = new HelpTopic("visual_studio", DocProduct.YNP);
  }

  /**
   * Every field here passes DocProduct.YM. INDEX, INSTALLATION, SYSTEM_REQUIREMENTS and TELEMETRY
   * reuse outer field names, so inside this class those simple names resolve to the nested fields,
   * and the outer ones need the SettingKeys qualifier.
   */
  public static class BuildKeys {
    @NotNull public static final HelpTopic ANT = new HelpTopic("ant", DocProduct.YM);
    /**
     * Each server topic has a separate _installation topic that sorts right after it because the
     * base string is its prefix, for example "bamboo" then "bamboo_installation"; JENKINS and
     * TEAMCITY follow the same pattern.
     */
    @NotNull public static final HelpTopic BAMBOO = new HelpTopic("bamboo", DocProduct.YM);
    @NotNull public static final HelpTopic BAMBOO_INSTALLATION = new HelpTopic("bamboo_installation", DocProduct.YM);
    @NotNull public static final HelpTopic BUILD_INSIGHTS = new HelpTopic("build_insights", DocProduct.YM);
    /**
     * DASHBOARD and WEBAPP_DASHBOARD are separate topics with different strings.
     */
    @NotNull public static final HelpTopic DASHBOARD = new HelpTopic("dashboard", DocProduct.YM);
    @NotNull public static final HelpTopic EVENT_DETAILS = new HelpTopic("event_details", DocProduct.YM);
    @NotNull public static final HelpTopic GRADLE = new HelpTopic("gradle", DocProduct.YM);
    @NotNull public static final HelpTopic IDE_AND_COMMAND_LINE = new HelpTopic("ide_and_command_line", DocProduct.YM);
    @NotNull public static final HelpTopic INDEX = new HelpTopic("index", DocProduct.YM);
    @NotNull public static final HelpTopic INSTALLATION = new HelpTopic("installation", DocProduct.YM);
    @NotNull public static final HelpTopic JENKINS = new HelpTopic("jenkins", DocProduct.YM);
    @NotNull public static final HelpTopic JENKINS_INSTALLATION = new HelpTopic("jenkins_installation", DocProduct.YM);
    @NotNull public static final HelpTopic JUNIT = new HelpTopic("junit", DocProduct.YM);
    @NotNull public static final HelpTopic MAVEN = new HelpTopic("maven", DocProduct.YM);
    @NotNull public static final HelpTopic OPEN_REPOSITORY = new HelpTopic("open_repository", DocProduct.YM);
    @NotNull public static final HelpTopic OVERVIEW = new HelpTopic("overview", DocProduct.YM);
    @NotNull public static final HelpTopic REPOSITORY = new HelpTopic("repository", DocProduct.YM);
    @NotNull public static final HelpTopic SETUP_MONITORING = new HelpTopic("setup_monitoring", DocProduct.YM);
    @NotNull public static final HelpTopic SYSTEM_REQUIREMENTS = new HelpTopic("system_requirements", DocProduct.YM);
    @NotNull public static final HelpTopic TEAMCITY = new HelpTopic("teamcity", DocProduct.YM);
    @NotNull public static final HelpTopic TEAMCITY_INSTALLATION = new HelpTopic("teamcity_installation", DocProduct.YM);
    @NotNull public static final HelpTopic TELEMETRY = new HelpTopic("telemetry", DocProduct.YM);
    @NotNull public static final HelpTopic TESTNG = new HelpTopic("testng", DocProduct.YM);
    @NotNull public static final HelpTopic TIMELINE = new HelpTopic("timeline", DocProduct.YM);
    @NotNull public static final HelpTopic TRENDS = new HelpTopic("trends", DocProduct.YM);
    /**
     * "web_application" sorts ahead of all webapp_ topics: after the shared "web", '_' sorts
     * before 'a'.
     */
    @NotNull public static final HelpTopic WEB_APPLICATION = new HelpTopic("web_application", DocProduct.YM);
    /**
     * The webapp_ topics form one block because of their shared prefix and are ordered among
     * themselves by the remaining suffix.
     */
    @NotNull public static final HelpTopic WEBAPP_ACTIVATION = new HelpTopic("webapp_activation", DocProduct.YM);
    @NotNull public static final HelpTopic WEBAPP_BUILD_EVENTS = new HelpTopic("webapp_build_events", DocProduct.YM);
    @NotNull public static final HelpTopic WEBAPP_BUILD_LIST = new HelpTopic("webapp_build_list", DocProduct.YM);
    @NotNull public static final HelpTopic WEBAPP_BUILD_OVERVIEW = new HelpTopic("webapp_build_overview", DocProduct.YM);
    @NotNull public static final HelpTopic WEBAPP_BUILD_TESTS = new HelpTopic("webapp_build_tests", DocProduct.YM);
    @NotNull public static final HelpTopic WEBAPP_BUILD_TIMELINE = new HelpTopic("webapp_build_timeline", DocProduct.YM);
    @NotNull public static final HelpTopic WEBAPP_DASHBOARD = new HelpTopic("webapp_dashboard", DocProduct.YM);
    @NotNull public static final HelpTopic WEBAPP_EVENT_DETAIL = new HelpTopic("webapp_event_detail", DocProduct.YM);
    @NotNull public static final HelpTopic WEBAPP_REPOSITORIES = new HelpTopic("webapp_repositories", DocProduct.YM);
    @NotNull public static final HelpTopic WEBAPP_REPOSITORY_SUMMARY = new HelpTopic("webapp_repository_summary", DocProduct.YM);
    @NotNull public static final HelpTopic WEBAPP_REPOSITORY_TRENDS = new HelpTopic("webapp_repository_trends", DocProduct.YM);
    @NotNull public static final HelpTopic WEBAPP_SETTINGS = new HelpTopic("webapp_settings", DocProduct.YM);
  }

  /**
   * Every field here passes DocProduct.YCB. Like BuildKeys it redeclares INDEX and
   * SYSTEM_REQUIREMENTS, so BuildKeys.INDEX and CloudKeys.INDEX carry the same string and differ
   * only in DocProduct.
   */
  public static class CloudKeys {
    /**
     * "acc_delete" and "acc_signup" precede "account" because '_' sorts before 'o'.
     */
    @NotNull public static final HelpTopic ACC_DELETE = new HelpTopic("acc_delete", DocProduct.YCB);
    @NotNull public static final HelpTopic ACC_SIGNUP = new HelpTopic("acc_signup", DocProduct.YCB);
    @NotNull public static final HelpTopic ACCOUNT = new HelpTopic("account", DocProduct.YCB);
    @NotNull public static final HelpTopic APP_PROPERTIES = new HelpTopic("app_properties", DocProduct.YCB);
    @NotNull public static final HelpTopic APPLICATIONS = new HelpTopic("applications", DocProduct.YCB);
    @NotNull public static final HelpTopic COLLABORATOR = new HelpTopic("collaborator", DocProduct.YCB);
    /**
     * The two get_started topics order by suffix, "dotnet" before "java".
     */
    @NotNull public static final HelpTopic GET_STARTED_DOTNET = new HelpTopic("get_started_dotnet", DocProduct.YCB);
    @NotNull public static final HelpTopic GET_STARTED_JAVA = new HelpTopic("get_started_java", DocProduct.YCB);
    @NotNull public static final HelpTopic INDEX = new HelpTopic("index", DocProduct.YCB);
    @NotNull public static final HelpTopic MIGRATION = new HelpTopic("migration", DocProduct.YCB);
    @NotNull public static final HelpTopic REGION = new HelpTopic("region", DocProduct.YCB);
    @NotNull public static final HelpTopic SYSTEM_REQUIREMENTS = new HelpTopic("system_requirements", DocProduct.YCB);
    @NotNull public static final HelpTopic TOKEN = new HelpTopic("token", DocProduct.YCB);
    @NotNull public static final HelpTopic ZONE = new HelpTopic("zone", DocProduct.YCB);
  }

}
