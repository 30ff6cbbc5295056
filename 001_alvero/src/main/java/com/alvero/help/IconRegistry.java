/*
 * Builds, once per instance, the Swing icons and text-labelled icons used across the UI: tabs,
 * drawers, toolbar buttons, call-tree markers, dialogs, welcome and file views. The constructor
 * loads each image through the injected IconLoader, then derives variants by recoloring with a
 * ColorPair or IconEffect, applying Image filters, resizing, or composing an image with a
 * background and an action badge through IconFactory. Results are stored in final fields, most of
 * them public, so callers read them directly. The private helpers read iconLoader, the toolbar
 * backgrounds and the action badges, so those fields must be assigned before any helper that reads
 * them runs. Label text is attached through labeledIcon, which caches one LabeledIcon per icon and
 * text pair.
 */
package com.alvero.help;

import com.alvero.ae.ah.b.ArrowIcon;
import com.alvero.help.laf.paint.IconEffect;
import com.alvero.ae.ah.c.DecoratedIcon;
import com.alvero.ae.ah.c.IconFactory;
import com.alvero.ae.ah.c.IconLoader;
import com.alvero.ae.ah.c.IconUtils;
import com.alvero.ui.text.icon.LabeledIcon;
import com.alvero.annotations.NotNull;

import java.awt.Color;
import java.awt.Image;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import javax.swing.Icon;

public final class IconRegistry {

  /**
   * Draws a green BorderedIcon around an existing labelled icon and appends "; allocation
   * recorded" to its text, so the "Class" label becomes "Class; allocation recorded". The result
   * goes through labeledIcon, so it is cached under the composed icon and the new text.
   */
  @NotNull
  private LabeledIcon decorateAllocation(@NotNull LabeledIcon icon) {
    LabeledIcon labeledIcon = labeledIcon(
        IconFactory.compose(icon, new BorderedIcon(new Color(0x46C50F), 5), 11, 0),
        icon.getText() + "; allocation recorded");
    return labeledIcon;
  }

  // --------- begin: dockable tabs

  @NotNull
  private static final ColorPair tabAccentColors = new ColorPair(new Color(0xB82B97), new Color(0xD56760));

  /**
   * Shared by the memory and allocations tabs and by jndiToolbarIcon.
   */
  @NotNull
  private static final ColorPair memoryColors = new ColorPair(new Color(0x4AA666), new Color(0x64AA60));

  /**
   * Shared by the monitor and exception tabs and by databaseToolbarIcon; exceptionDrawerIcon is
   * the exception tab instance, so it carries these colors too.
   */
  @NotNull
  private static final ColorPair monitorColors = new ColorPair(new Color(0xFF8709), new Color(0xFFAC09));

  /**
   * The cpu, thread and deadlock tab icons are recolored with tabAccentColors, which also tints
   * snowflakeDrawerIcon and remoteIcon.
   */
  @NotNull public final DecoratedIcon cpuTabIcon;
  @NotNull public final DecoratedIcon threadTabIcon;

  /**
   * Made by a second colorize on the already tinted threadTabIcon, using translucent colors (the
   * boolean Color constructor reads the top byte as alpha); daemonThreadLabel wraps it with the
   * text "Daemon thread".
   */
  @NotNull public final DecoratedIcon daemonThreadTabIcon;
  @NotNull public final Icon daemonThreadLabel;

  /**
   * Colored with callerHotSpotColors, the same pair as the hot spot labels.
   */
  @NotNull public final Icon outOfMemoryLabel;

  @NotNull public final DecoratedIcon deadlockTabIcon;
  /**
   * Labels threadTabIcon itself, so the label and the tab show the same colored image.
   */
  @NotNull public final Icon threadLabel;

  @NotNull public final DecoratedIcon memoryTabIcon;
  @NotNull public final DecoratedIcon allocationsTabIcon;
  @NotNull public final DecoratedIcon monitorTabIcon;
  @NotNull public final DecoratedIcon eventsTabIcon;
  /**
   * The same instance is also published as exceptionDrawerIcon.
   */
  @NotNull public final DecoratedIcon exceptionTabIcon;
  /**
   * The same instance is also published as inspectionsDrawerIcon.
   */
  @NotNull public final DecoratedIcon inspectionsTabIcon;
  /**
   * The same instance is also published as telemetryDrawerIcon.
   */
  @NotNull public final DecoratedIcon telemetryTabIcon;
  @NotNull public final DecoratedIcon summaryTabIcon;

  // --------- end: dockable tabs

  @NotNull
  public Icon getCallArrowIcon(boolean empty) {
    // A true argument selects the hollow horizontal arrow and false selects the filled one. Both
    // are colored with callColors in the constructor.
    return empty ? callHorEmpty : callHorFilled;
  }

  // --------- begin: drawer tabs

  @NotNull public final DecoratedIcon callTreeDrawerIcon;
  /**
   * Drawer icons keep the colors of their files unless the constructor recolors them.
   * exceptionDrawerIcon, inspectionsDrawerIcon, telemetryDrawerIcon and packageDrawerIcon reuse
   * existing instances instead of loading their own file.
   */
  @NotNull public final DecoratedIcon callTreeByThreadDrawerIcon;
  @NotNull public final DecoratedIcon flameGraphDrawerIcon;
  @NotNull public final DecoratedIcon hotspotsDrawerIcon;
  @NotNull public final DecoratedIcon hotspotsByCountDrawerIcon;
  @NotNull public final DecoratedIcon hotspotsBySizeDrawerIcon;

  /**
   * Loads the same file as threadTabIcon but skips the tab color, so the drawer and the tab show
   * different tints of one image.
   */
  @NotNull public final DecoratedIcon threadDrawerIcon;
  @NotNull public final DecoratedIcon classDrawerIcon;
  @NotNull public final DecoratedIcon classLoaderDrawerIcon;
  /**
   * Private; outside code reaches the same instance as packageDrawerIcon or through packageLabel.
   */
  @NotNull private final DecoratedIcon packageIcon;
  @NotNull public final DecoratedIcon packageDrawerIcon;
  @NotNull public final LabeledIcon packageLabel;
  @NotNull public final DecoratedIcon dominatorsDrawerIcon;
  @NotNull public final DecoratedIcon listDrawerIcon;
  @NotNull public final DecoratedIcon objectAgesDrawerIcon;
  @NotNull public final DecoratedIcon objectExplorerDrawerIcon;
  @NotNull public final DecoratedIcon generationDrawerIcon;
  @NotNull public final DecoratedIcon reachabilityDrawerIcon;
  @NotNull public final DecoratedIcon shallowSizeDrawerIcon;

  @NotNull public final DecoratedIcon exceptionDrawerIcon;
  @NotNull public final DecoratedIcon inspectionsDrawerIcon;
  /**
   * Tinted with tabAccentColors, and namespaceDrawerIcon below with IconEffect.SECONDARY; the
   * other drawer icons here are used as loaded.
   */
  @NotNull public final DecoratedIcon snowflakeDrawerIcon;
  @NotNull public final DecoratedIcon namespaceDrawerIcon;

  @NotNull public final DecoratedIcon databaseDrawerIcon;
  @NotNull public final DecoratedIcon jndiDrawerIcon;
  @NotNull public final DecoratedIcon webDrawerIcon;
  @NotNull public final DecoratedIcon netModuleDrawerIcon;
  @NotNull public final DecoratedIcon telemetryDrawerIcon;

  /**
   * Loads an image, gives it overlay as background through withBackground, composes that over a
   * SpacerIcon(40) with the arguments 8, 8, and converts the result back to a DecoratedIcon. The
   * conversion lets callers chain withSize or pass the result to the create*Icon helpers. Reads
   * iconLoader, so it works only after the constructor has assigned that field.
   */
  @NotNull
  private DecoratedIcon loadOverlaidIcon(@NotNull String iconPath, @NotNull DecoratedIcon overlay) {
    return IconUtils.toDecorated(IconFactory.compose(
        new SpacerIcon(40), iconLoader.load(iconPath).withBackground(overlay), 8, 8));
  }

  // --------- end: drawer tabs

  // --------- begin: tool buttons

  @NotNull private final DecoratedIcon background1Icon;
  /**
   * The four backgrounds group the toolbar buttons: background1 serves cpu and thread; background2
   * serves memory, allocations, flag and gc; background3 serves monitor and exception; background4
   * serves triggers, telemetry, pause, refresh and download.
   */
  @NotNull private final DecoratedIcon background2Icon;
  @NotNull private final DecoratedIcon background3Icon;
  @NotNull private final DecoratedIcon background4Icon;

  /**
   * Action badges that the create*Icon helpers compose onto toolbar images. A helper that reads
   * one of these final fields before the constructor assigns it sees null, and the compiler does
   * not flag that, so these must be assigned first.
   */
  @NotNull private final DecoratedIcon toolbarStartIcon;
  @NotNull private final DecoratedIcon toolbarStopIcon;
  @NotNull private final DecoratedIcon toolbarClearIcon;
  @NotNull private final DecoratedIcon toolbarSaveIcon;

  /**
   * Composes the given toolbar image with the start badge. The w and h values are passed straight
   * to IconFactory.compose and differ per image, for example 25, 25 for the 23 by 23 cpu image and
   * 27, 25 for the 26 by 25 thread image.
   */
  @NotNull
  private Icon createStartIcon(@NotNull DecoratedIcon overlay, int w, int h) {
    return IconFactory.compose(overlay, toolbarStartIcon, w, h);
  }

  /**
   * Same pattern with the stop badge; cpu uses 26, 26 here and thread uses 28, 26.
   */
  @NotNull
  private Icon createStopIcon(@NotNull DecoratedIcon overlay, int w, int h) {
    return IconFactory.compose(overlay, toolbarStopIcon, w, h);
  }

  @NotNull
  private Icon createClearIcon(@NotNull DecoratedIcon overlay, int w, int h) {
    return IconFactory.compose(overlay, toolbarClearIcon, w, h);
  }

  /**
   * Same pattern with the save badge; toolbarCpuSaveIcon uses it with 21, 24 and toolbarMemoryIcon
   * with 19, 24.
   */
  @NotNull
  private Icon createSaveIcon(@NotNull DecoratedIcon overlay, int w, int h) {
    return IconFactory.compose(overlay, toolbarSaveIcon, w, h);
  }

  @NotNull
  public final Icon toolbarCpuStopIcon;
  @NotNull
  public final Icon toolbarCpuClearIcon;
  @NotNull
  public final Icon toolbarCpuSaveIcon;

  /**
   * Base image for the CPU variants, resized to 23 by 23 before the badges are composed onto it.
   */
  @NotNull
  private final DecoratedIcon toolbarCpuIcon;
  /**
   * Built with createStartIcon at 25, 25, so it carries the start badge.
   */
  @NotNull
  public final Icon toolbarCpuShadedIcon;

  @NotNull
  private final DecoratedIcon toolbarThreadIcon;
  @NotNull
  public final Icon toolbarThreadStartIcon;
  @NotNull
  public final Icon toolbarThreadStopIcon;
  @NotNull
  public final Icon toolbarThreadClearIcon;

  @NotNull
  private final DecoratedIcon toolbarAllocationsIcon;
  @NotNull public final Icon toolbarAllocationsStartIcon;
  @NotNull public final Icon toolbarAllocationsStopIcon;
  @NotNull public final Icon toolbarAllocationsClearIcon;
  /**
   * Only the save badge is composed onto the memory image, and the base image is not kept in a
   * field.
   */
  @NotNull public final Icon toolbarMemoryIcon;
  /**
   * The flag, gc, triggers, pause, refresh and download icons use the output of loadOverlaidIcon
   * unchanged, with no withSize call and no badge.
   */
  @NotNull public final Icon toolbarFlagIcon;
  @NotNull public final Icon toolbarGcIcon;
  @NotNull public final Icon toolbarTriggersIcon;

  @NotNull
  private final DecoratedIcon toolbarMonitorIcon;
  @NotNull public final Icon toolbarMonitorStartIcon;
  @NotNull public final Icon toolbarMonitorStopIcon;
  @NotNull public final Icon toolbarMonitorClearIcon;

  /**
   * Unlike the cpu, thread, allocations and monitor bases, the exception and telemetry bases are
   * not resized before their badges are added.
   */
  @NotNull
  private final DecoratedIcon toolbarExceptionIcon;
  @NotNull public final Icon toolbarExceptionStartIcon;
  @NotNull public final Icon toolbarExceptionStopIcon;
  @NotNull public final Icon toolbarExceptionClearIcon;

  @NotNull
  private final DecoratedIcon toolbarTelemetryIcon;
  @NotNull public final Icon toolbarTelemetryStartIcon;
  @NotNull public final Icon toolbarTelemetryStopIcon;
  @NotNull public final Icon toolbarTelemetryClearIcon;

  @NotNull public final Icon toolbarPauseIcon;
  @NotNull public final Icon toolbarRefreshIcon;
  @NotNull public final Icon toolbarDownloadIcon;

  /**
   * Recolored copies of the database and JNDI drawer icons, using monitorColors and memoryColors,
   * rather than fresh loads.
   */
  @NotNull public final DecoratedIcon databaseToolbarIcon;
  @NotNull public final DecoratedIcon jndiToolbarIcon;

  // --------- end: tool buttons

  // --------- begin: events icons

  @NotNull public final DecoratedIcon eventWebIcon;
  /**
   * Only eventWebIcon is recolored with eventColors; this icon and eventTableFullIcon keep the
   * colors of their files.
   */
  @NotNull public final DecoratedIcon eventOtherIcon;
  @NotNull public final DecoratedIcon eventTableFullIcon;

  /**
   * Public; within this class it tints the events, inspections, telemetry and summary tabs and
   * eventWebIcon.
   */
  @NotNull
  public static final ColorPair eventColors = new ColorPair(new Color(0x4C95D5), new Color(0x4E9AB8));

  // --------- end: events icons

  // --------- obj exp:

  @NotNull public final Icon directReferenceLabel;
  /**
   * Shares the text "Reference" with directReferenceLabel; the cache keeps the two apart because
   * their icons differ.
   */
  @NotNull public final Icon backReferenceLabel;

  // --------- contributors:

  @NotNull public final Icon appDomainLabel;
  /**
   * Built from netModuleDrawerIcon recolored with IconEffect.SECONDARY, so that drawer icon must
   * be assigned first.
   */
  @NotNull public final Icon moduleLabel;

  // --------- start: generic icons:

  @NotNull
  public static final ColorPair highlightColors = new ColorPair(new Color(0x069FCE), new Color(0x51CBBF));

  @NotNull public final Icon headerConfigureIcon;
  @NotNull public final Icon headerMagnifierIcon;
  /**
   * Uses its own translucent grey pair instead of highlightColors, which tints the two header
   * icons.
   */
  @NotNull public final Icon plotterConfigureIcon;

  // --------- end: generic icons

  // ----------------------------------------------------------------------------------

  @NotNull
  private LabeledIcon loadLabeledIcon(@NotNull String iconPath, @NotNull String label) {
    // Loads the image and labels it in one step. The LabeledIcon is cached under the newly loaded
    // icon, and the call needs iconLoader already assigned.
    return labeledIcon(iconLoader.load(iconPath), label);
  }

  /**
   * Each plain object-explorer label has a twin from decorateAllocation, built right after it in
   * the constructor.
   */
  @NotNull public final LabeledIcon objectLabel;
  @NotNull public final LabeledIcon decoratedObjectLabel;

  @NotNull public final LabeledIcon classLoaderLabel;
  @NotNull public final LabeledIcon decoratedClassLoaderLabel;

  @NotNull public final LabeledIcon arrayLabel;
  @NotNull public final LabeledIcon decoratedArrayLabel;

  @NotNull public final LabeledIcon enumLabel;
  @NotNull public final LabeledIcon decoratedEnumLabel;

  @NotNull public final LabeledIcon structLabel;
  @NotNull public final LabeledIcon decoratedStructLabel;

  @NotNull public final LabeledIcon recordLabel;
  @NotNull public final LabeledIcon decoratedRecordLabel;

  @NotNull public final LabeledIcon classLabel;
  @NotNull public final LabeledIcon decoratedClassLabel;

  /**
   * Kept in its own field, unlike the other object-explorer images, because classLabel is built
   * from it.
   */
  @NotNull public final DecoratedIcon classIcon;

  /**
   * The large and small hot spot labels carry the same text, "Hot spot method", on different
   * images, so the cache stores them as separate entries.
   */
  @NotNull public final LabeledIcon callerOfHotSpotLabel;
  @NotNull public final LabeledIcon hotSpotLabelLarge;
  @NotNull public final LabeledIcon hotSpotLabelSmall;

  // ----------------------------------------------------------------------------------

  @NotNull public final DecoratedIcon markOkIcon;
  @NotNull public final DecoratedIcon markOk32Icon;
  @NotNull public final DecoratedIcon markNotOkIcon;

  /**
   * Tints the caller-of-hot-spot label, both hot spot labels and the OutOfMemoryError label.
   */
  @NotNull
  private static final ColorPair callerHotSpotColors = new ColorPair(new Color(0xE74C3C), new Color(0xEE4935));

  /**
   * Tints the four call arrow images; the red, framed and lightened variants are derived from
   * those colored arrows.
   */
  @NotNull
  private static final ColorPair callColors = new ColorPair(new Color(83, 131, 199), new Color(0xE7A500));

  /**
   * Read by getCallArrowIcon, and the source of filteredMethodIcon and nonFilteredMethodIcon.
   */
  @NotNull public final DecoratedIcon callHorEmpty;
  @NotNull public final DecoratedIcon callHorFilled;
  @NotNull public final DecoratedIcon callDiagEmpty;
  @NotNull public final DecoratedIcon callDiagFilled;
  /**
   * Recolored copies of the already colored diagonal arrows, using a pair whose two entries are
   * the same red.
   */
  @NotNull public final DecoratedIcon callDiagEmptyRed;
  @NotNull public final DecoratedIcon callDiagFilledRed;
  @NotNull
  public final Icon callDiagEmptyFramed;
  @NotNull
  public final Icon callDiagFilledFramed;

  @NotNull public final DecoratedIcon appIcon;
  @NotNull public final DecoratedIcon addIcon;
  @NotNull public final DecoratedIcon removeIcon;
  @NotNull public final DecoratedIcon filterIcon;
  @NotNull public final DecoratedIcon filterIconHighlight;

  @NotNull public final Icon helpSmallIcon;
  @NotNull public final Icon helpBigIcon;

  // ----------------------------------------------------------------------------------

  public static final Icon rightTriangleIcon = new ArrowIcon(new ColorPair(Color.GRAY, Color.LIGHT_GRAY), ArrowIcon.Direction.RIGHT, 7, 9);
  /**
   * Static, so all registries share it. It uses the same gray pair as rightTriangleIcon; only the
   * direction and the order of the two size arguments (9, 7 against 7, 9) differ.
   */
  public static final Icon bottomTriangleIcon = new ArrowIcon(new ColorPair(Color.GRAY, Color.LIGHT_GRAY), ArrowIcon.Direction.BOTTOM, 9, 7);

  /**
   * Static BorderedIcon built from a ColorPair and 8, whereas decorateAllocation builds a new
   * BorderedIcon from a single Color and 5 on each call.
   */
  @NotNull
  public static final Icon blueBorderIcon = new BorderedIcon(new ColorPair(new Color(80, 130, 200), new Color(231, 165, 0)), 8);

  @NotNull public final Icon editIcon;
  @NotNull public final Icon remoteIcon;

  @NotNull public final Icon annotateIcon;
  @NotNull public final Icon refreshIcon;

  /**
   * Lightened variants of the horizontal call arrows: this one comes from the hollow arrow and
   * nonFilteredMethodIcon from the filled one.
   */
  @NotNull public final DecoratedIcon filteredMethodIcon;
  @NotNull public final LabeledIcon filteredMethodLabel;
  @NotNull public final DecoratedIcon nonFilteredMethodIcon;
  @NotNull public final LabeledIcon nonFilteredMethodLabel;
  /**
   * Declared as Icon although loadLabeledIcon builds it as a LabeledIcon.
   */
  @NotNull public final Icon excludedByAdaptiveTracingLabel;
  @NotNull public final Icon thisMachineLabel;

  @NotNull public final Icon errorIcon;
  @NotNull public final LabeledIcon errorLabel;

  @NotNull public final Icon dialogErrorIcon;
  @NotNull public final Icon dialogInfoIcon;
  @NotNull public final Icon dialogQuestionIcon;
  @NotNull public final Icon dialogWarningIcon;

  @NotNull public final Icon hintIcon;

  /**
   * startIcon is colored with IconEffect.START and stopIcon with a single-color ColorPair.
   * primaryStartIcon is the same instance as startIcon.
   */
  @NotNull public final DecoratedIcon startIcon;
  @NotNull public final DecoratedIcon stopIcon;
  @NotNull public final Icon primaryStartIcon;

  // ----------------------------------------------------------------------------------

  @NotNull public final DecoratedIcon welcomeAppIcon;
  @NotNull public final DecoratedIcon welcomeAppsIcon;
  @NotNull public final DecoratedIcon welcomeBrokerIcon;
  @NotNull public final DecoratedIcon welcomeCiServerIcon;
  @NotNull public final DecoratedIcon welcomeDemoIcon;
  @NotNull public final DecoratedIcon welcomeDockerIcon;
  @NotNull public final DecoratedIcon welcomeDocsIcon;
  @NotNull public final DecoratedIcon welcomeHelpIcon;
  @NotNull public final DecoratedIcon welcomeIdeIcon;
  @NotNull public final DecoratedIcon welcomeIisIcon;
  @NotNull public final DecoratedIcon welcomeLaptopIcon;
  @NotNull public final DecoratedIcon welcomeOpenIcon;
  @NotNull public final DecoratedIcon welcomeRemoteIcon;

  @NotNull public final DecoratedIcon welcomeGradient1Icon;
  @NotNull public final DecoratedIcon welcomeGradient2Icon;
  @NotNull public final DecoratedIcon welcomeGradient3Icon;
  @NotNull public final DecoratedIcon welcomeGradient4Icon;

  // ----------------------------------------------------------------------------------

  @NotNull public final DecoratedIcon fileViewDirectoryIcon;
  @NotNull public final DecoratedIcon fileViewFileIcon;
  @NotNull public final DecoratedIcon fileViewComputerIcon;
  @NotNull public final DecoratedIcon fileViewDriveIcon;

  @NotNull public final DecoratedIcon fileViewDetailsIcon;
  @NotNull public final DecoratedIcon fileViewHomeIcon;
  @NotNull public final DecoratedIcon fileViewListIcon;
  @NotNull public final DecoratedIcon fileViewNewIcon;
  @NotNull public final DecoratedIcon fileViewUpIcon;

  // ----------------------------------------------------------------------------------

  @NotNull public final DecoratedIcon flameAlignCenterIcon;
  @NotNull public final DecoratedIcon flameAlignLeftIcon;
  @NotNull public final DecoratedIcon flameAlignRightIcon;
  @NotNull public final DecoratedIcon flameColorsIcon;
  @NotNull public final DecoratedIcon flameZoomInIcon;
  @NotNull public final DecoratedIcon flameZoomOutIcon;
  /**
   * Made from the same flame_large image as hotSpotLabelLarge, but colored with highlightColors
   * instead of callerHotSpotColors.
   */
  @NotNull public final DecoratedIcon flameLargeHighlight;

  /**
   * Colored with IconEffect.SECONDARY, like the namespace drawer icon and the reference labels.
   */
  @NotNull public final Icon unfoldIcon;

  // ----------------------------------------------------------------------------------

  @NotNull public final DecoratedIcon warningBigIcon;

  @NotNull public final DecoratedIcon eclipseIcon;
  @NotNull public final DecoratedIcon ideaIcon;
  @NotNull public final DecoratedIcon netbeansIcon;
  @NotNull public final DecoratedIcon terminalIcon;

  // ----------------------------------------------------------------------------------

  @NotNull public final DecoratedIcon teleSmoothIcon;
  @NotNull public final DecoratedIcon teleStickyIcon;

  // ----------------------------------------------------------------------------------

  @NotNull public final DecoratedIcon expandAllIcon;
  @NotNull public final DecoratedIcon collapseAllIcon;
  @NotNull public final DecoratedIcon copyAllIcon;
  @NotNull public final DecoratedIcon pinIcon;

  /**
   * visibilityIcon and visibilityDimmedIcon load the same file separately, one colored with
   * highlightColors and the other with IconEffect.DIMMED; visibilityOffIcon is dimmed as well.
   */
  @NotNull public final DecoratedIcon visibilityOffIcon;
  @NotNull public final DecoratedIcon visibilityDimmedIcon;
  @NotNull public final DecoratedIcon visibilityIcon;

  // ----------------------------------------------------------------------------------

  @NotNull
  private final HashMap<Icon, HashMap<String, LabeledIcon>> labeledIconCache = new HashMap<>();
  /**
   * Kept after construction because loadLabeledIcon and loadOverlaidIcon read it.
   */
  @NotNull
  private final IconLoader iconLoader;

  // ----------------------------------------------------------------------------------

  @NotNull
  public LabeledIcon labeledIcon(@NotNull Icon icon, @NotNull String labelText) {
    // Two-level lookup: the outer map is keyed by the icon, using its equals and hashCode, and the
    // inner map by the label text. Only the first request for a pair builds a LabeledIcon, and
    // later requests return that same object. For example, threadLabel and daemonThreadLabel sit
    // under different outer keys. Nothing in this class removes entries, so each new pair
    // requested after construction adds to the cache.
    return labeledIconCache.computeIfAbsent(icon, k -> new HashMap<>())
        .computeIfAbsent(labelText, k -> new LabeledIcon(icon, labelText));
  }

  /**
   * Creates every icon eagerly. The labeledIconCache initializer runs before this body, so
   * labeledIcon can be called from the first statement, but the order of the statements below
   * matters wherever one icon is derived from another.
   */
  public IconRegistry(@NotNull IconLoader iconLoader) {
    // Must come first, because the helper methods read this field and would see null before it is
    // set.
    this.iconLoader = iconLoader;

    addIcon = iconLoader.load("/icons/apps-monitoring/add.png");
    removeIcon = iconLoader.load("/icons/apps-monitoring/remove.png");
    filterIcon = iconLoader.load("/icons/apps-monitoring/filter.png");
    // Recolors filterIcon with highlightColors, so filterIcon must already be loaded.
    filterIconHighlight = filterIcon.colorize(IconRegistry.highlightColors);
    helpSmallIcon = iconLoader.load("/icons/help_small.png");
    helpBigIcon = iconLoader.load("/icons/help_big.png");

    classIcon = iconLoader.load("/icons/object-explorer/class.png");
    classLabel = labeledIcon(classIcon, "Class");
    // Needs classLabel built on the line above; the same plain-then-decorated order repeats for
    // each object-explorer label below.
    decoratedClassLabel = decorateAllocation(classLabel);

    objectLabel = loadLabeledIcon("/icons/object-explorer/object.png", "Regular object");
    decoratedObjectLabel = decorateAllocation(objectLabel);

    classLoaderLabel = loadLabeledIcon("/icons/object-explorer/class-loader.png", "Class loader");
    decoratedClassLoaderLabel = decorateAllocation(classLoaderLabel);

    arrayLabel = loadLabeledIcon("/icons/object-explorer/array.png", "Array");
    decoratedArrayLabel = decorateAllocation(arrayLabel);

    enumLabel = loadLabeledIcon("/icons/object-explorer/enum.png", "Enum");
    decoratedEnumLabel = decorateAllocation(enumLabel);

    structLabel = loadLabeledIcon("/icons/object-explorer/struct.png", "Struct");
    decoratedStructLabel = decorateAllocation(structLabel);

    recordLabel = loadLabeledIcon("/icons/object-explorer/record.png", "Record");
    decoratedRecordLabel = decorateAllocation(recordLabel);

    callerOfHotSpotLabel = labeledIcon(iconLoader.load("/icons/call-tree/caller_of_hotspot.png").colorize(callerHotSpotColors), "Caller of a hot spot method");

    // Loaded once and colorized twice: for the large hot spot label and for flameLargeHighlight.
    DecoratedIcon flameLarge = iconLoader.load("/icons/call-tree/flame_large.png");
    hotSpotLabelLarge = labeledIcon(flameLarge.colorize(callerHotSpotColors), "Hot spot method");
    flameLargeHighlight = flameLarge.colorize(IconRegistry.highlightColors);

    hotSpotLabelSmall = labeledIcon(iconLoader.load("/icons/call-tree/flame_small.png").colorize(callerHotSpotColors), "Hot spot method");

    appIcon = iconLoader.load("/icons/app_icon.png");

    // The four call arrows must be assigned before the red, framed and lightened variants below
    // are derived from them.
    callHorEmpty = iconLoader.load("/icons/call-tree/call_hor_empty.png").colorize(callColors);
    callHorFilled = iconLoader.load("/icons/call-tree/call_hor_filled.png").colorize(callColors);

    callDiagEmpty = iconLoader.load("/icons/call-tree/call_diag_empty.png").colorize(callColors);
    callDiagFilled = iconLoader.load("/icons/call-tree/call_diag_filled.png").colorize(callColors);

    callDiagEmptyRed = callDiagEmpty.colorize(new ColorPair(Color.RED, Color.RED));
    callDiagFilledRed = callDiagFilled.colorize(new ColorPair(Color.RED, Color.RED));

    // The casts give each method reference a target type, so List.of can infer
    // List<Function<Image, Image>>; an uncast method reference has no type to infer from. List.of
    // keeps the order shrink, then addFrame.
    callDiagEmptyFramed = callDiagEmpty.withFilters(List.of((Function<Image, Image>) ImageFilters::shrink,
        (Function<Image, Image>) ImageFilters::addFrame));
    callDiagFilledFramed = callDiagFilled.withFilters(List.of((Function<Image, Image>) ImageFilters::shrink,
        (Function<Image, Image>) ImageFilters::addFrame));

    // The list holds lighten three times; List.of accepts repeated elements.
    filteredMethodIcon = callHorEmpty.withFilters(List.of((Function<Image, Image>) ImageFilters::lighten,
        (Function<Image, Image>) ImageFilters::lighten, (Function<Image, Image>) ImageFilters::lighten));
    filteredMethodLabel = labeledIcon(filteredMethodIcon, "Filtered method - see \"Settings | Filters...\"");

    nonFilteredMethodIcon = callHorFilled.withFilters(List.of((Function<Image, Image>) ImageFilters::lighten,
        (Function<Image, Image>) ImageFilters::lighten, (Function<Image, Image>) ImageFilters::lighten));
    nonFilteredMethodLabel = labeledIcon(nonFilteredMethodIcon, "Non-filtered method - see \"Settings | Filters...\"");

    errorIcon = iconLoader.load("/icons/error.png");
    errorLabel = labeledIcon(errorIcon, "Error");

    dialogErrorIcon = iconLoader.load("/icons/dialog/error.png");
    dialogInfoIcon = iconLoader.load("/icons/dialog/information.png");
    dialogQuestionIcon = iconLoader.load("/icons/dialog/question.png");
    dialogWarningIcon = iconLoader.load("/icons/dialog/warning.png");
    hintIcon = iconLoader.load("/icons/hint.png");

    startIcon = iconLoader.load("/icons/start.png").colorize(IconEffect.START);
    stopIcon = iconLoader.load("/icons/stop.png").colorize(new ColorPair(new Color(0xEC573C)));
    // Same instance as startIcon, not a separately loaded image.
    primaryStartIcon = startIcon;

    cpuTabIcon = iconLoader.load("/icons/tabs/cpu.png").colorize(tabAccentColors);
    threadTabIcon = iconLoader.load("/icons/tabs/thread.png").colorize(tabAccentColors);

    // Recolors threadTabIcon, so threadTabIcon must be assigned first; daemonThreadLabel below
    // depends on this result.
    daemonThreadTabIcon = threadTabIcon.colorize(new ColorPair(new Color(0x93828282, true), new Color(0xA7BABABA, true)));

    outOfMemoryLabel = labeledIcon(iconLoader.load("/icons/oome.png").colorize(callerHotSpotColors), "OutOfMemoryError");
    daemonThreadLabel = labeledIcon(daemonThreadTabIcon, "Daemon thread");
    deadlockTabIcon = iconLoader.load("/icons/tabs/deadlock.png").colorize(tabAccentColors);
    threadLabel = labeledIcon(threadTabIcon, "Thread");

    memoryTabIcon = iconLoader.load("/icons/tabs/memory.png").colorize(memoryColors);
    allocationsTabIcon = iconLoader.load("/icons/tabs/allocations.png").colorize(memoryColors);

    monitorTabIcon = iconLoader.load("/icons/tabs/monitor.png").colorize(monitorColors);

    exceptionTabIcon = iconLoader.load("/icons/tabs/exception.png").colorize(monitorColors);

    eventsTabIcon = iconLoader.load("/icons/tabs/events.png").colorize(eventColors);

    // Same object as exceptionTabIcon, so this line must stay after that field is assigned, or it
    // would copy null.
    exceptionDrawerIcon = exceptionTabIcon;

    callTreeDrawerIcon = iconLoader.load("/icons/drawer/call_tree.png");
    callTreeByThreadDrawerIcon = iconLoader.load("/icons/drawer/call_tree_by_thread.png");
    flameGraphDrawerIcon = iconLoader.load("/icons/drawer/flame_graph.png");
    hotspotsDrawerIcon = iconLoader.load("/icons/drawer/hotspots.png");
    hotspotsByCountDrawerIcon = iconLoader.load("/icons/drawer/hotspots_by_count.png");
    hotspotsBySizeDrawerIcon = iconLoader.load("/icons/drawer/hotspots_by_size.png");

    // Reloads the thread tab file without the tab color instead of reusing threadTabIcon.
    threadDrawerIcon = iconLoader.load("/icons/tabs/thread.png");
    classDrawerIcon = iconLoader.load("/icons/drawer/class.png");
    classLoaderDrawerIcon = iconLoader.load("/icons/drawer/class_loader.png");
    // Recolored with its own orange pair. packageDrawerIcon and packageLabel below reuse this
    // instance.
    packageIcon = iconLoader.load("/icons/drawer/package.png").colorize(new ColorPair(new Color(0xF3AC59), new Color(0xF5AE64)));
    packageDrawerIcon = packageIcon;
    packageLabel = labeledIcon(packageDrawerIcon, "Package");

    dominatorsDrawerIcon = iconLoader.load("/icons/drawer/dominators.png");
    listDrawerIcon = iconLoader.load("/icons/drawer/list.png");
    objectAgesDrawerIcon = iconLoader.load("/icons/drawer/object_ages.png");
    objectExplorerDrawerIcon = iconLoader.load("/icons/drawer/object_explorer.png");
    generationDrawerIcon = iconLoader.load("/icons/drawer/generation.png");
    reachabilityDrawerIcon = iconLoader.load("/icons/drawer/reachability.png");
    shallowSizeDrawerIcon = iconLoader.load("/icons/drawer/shallow_size.png");

    inspectionsTabIcon = iconLoader.load("/icons/tabs/inspections.png").colorize(eventColors);
    telemetryTabIcon = iconLoader.load("/icons/tabs/telemetry.png").colorize(eventColors);
    summaryTabIcon = iconLoader.load("/icons/tabs/summary.png").colorize(eventColors);

    // The inspections drawer is an alias of the tab icon assigned just above, as the telemetry
    // drawer is further down.
    inspectionsDrawerIcon = inspectionsTabIcon;
    snowflakeDrawerIcon = iconLoader.load("/icons/drawer/snowflake.png").colorize(tabAccentColors);
    namespaceDrawerIcon = iconLoader.load("/icons/drawer/namespace.png").colorize(IconEffect.SECONDARY);

    databaseDrawerIcon = iconLoader.load("/icons/drawer/database.png");
    jndiDrawerIcon = iconLoader.load("/icons/drawer/jndi.png");
    webDrawerIcon = iconLoader.load("/icons/drawer/web.png");
    netModuleDrawerIcon = iconLoader.load("/icons/drawer/net_module.png");
    telemetryDrawerIcon = telemetryTabIcon;

    // The backgrounds must be loaded before the first loadOverlaidIcon call below, which receives
    // them as overlays.
    background1Icon = iconLoader.load("/icons/toolbar/background1.png");
    background2Icon = iconLoader.load("/icons/toolbar/background2.png");
    background3Icon = iconLoader.load("/icons/toolbar/background3.png");
    background4Icon = iconLoader.load("/icons/toolbar/background4.png");

    // The badges must be colored and assigned before the create*Icon calls below read them.
    toolbarStartIcon = iconLoader.load("/icons/toolbar/action_start.png").colorize(new ColorPair(new Color(0x6DCD2C), new Color(0x61B426)));
    toolbarStopIcon = iconLoader.load("/icons/toolbar/action_stop.png").colorize(new ColorPair(new Color(0xEC573C), new Color(0xEC573C)));
    toolbarClearIcon = iconLoader.load("/icons/toolbar/action_clear.png").colorize(new ColorPair(new Color(0xFF6413)));
    toolbarSaveIcon = iconLoader.load("/icons/toolbar/action_save.png").colorize(new ColorPair(new Color(0x4A8ECE), new Color(0x51A3EA)));

    // withSize(23, 23) sizes the base before any badge is added. Each helper call then passes its
    // own size, for example 25, 25 for start and 26, 26 for stop and clear.
    toolbarCpuIcon = loadOverlaidIcon("/icons/toolbar/cpu.png", background1Icon).withSize(23, 23);
    toolbarCpuShadedIcon = createStartIcon(toolbarCpuIcon, 25, 25);
    toolbarCpuStopIcon = createStopIcon(toolbarCpuIcon, 26, 26);
    toolbarCpuClearIcon = createClearIcon(toolbarCpuIcon, 26, 26);
    toolbarCpuSaveIcon = createSaveIcon(toolbarCpuIcon, 21, 24);

    toolbarThreadIcon = loadOverlaidIcon("/icons/toolbar/thread.png", background1Icon).withSize(26, 25);
    toolbarThreadStartIcon = createStartIcon(toolbarThreadIcon, 27, 25);
    toolbarThreadStopIcon = createStopIcon(toolbarThreadIcon, 28, 26);
    toolbarThreadClearIcon = createClearIcon(toolbarThreadIcon, 28, 26);

    // Composes the save badge directly onto a resized memory image, so only the final icon is
    // stored.
    toolbarMemoryIcon = createSaveIcon(loadOverlaidIcon("/icons/toolbar/memory.png", background2Icon).withSize(24, 23), 19, 24);
    toolbarAllocationsIcon = loadOverlaidIcon("/icons/toolbar/allocations.png", background2Icon).withSize(24, 24);
    toolbarAllocationsStartIcon = createStartIcon(toolbarAllocationsIcon, 26, 26);
    toolbarAllocationsStopIcon = createStopIcon(toolbarAllocationsIcon, 27, 27);
    toolbarAllocationsClearIcon = createClearIcon(toolbarAllocationsIcon, 27, 27);
    // Used without withSize or a badge, as are gc, triggers, pause, refresh and download below.
    toolbarFlagIcon = loadOverlaidIcon("/icons/toolbar/flag.png", background2Icon);
    toolbarGcIcon = loadOverlaidIcon("/icons/toolbar/gc.png", background2Icon);
    toolbarTriggersIcon = loadOverlaidIcon("/icons/toolbar/triggers.png", background4Icon);

    toolbarMonitorIcon = loadOverlaidIcon("/icons/toolbar/monitor.png", background3Icon).withSize(26, 23);
    toolbarMonitorStartIcon = createStartIcon(toolbarMonitorIcon, 27, 25);
    toolbarMonitorStopIcon = createStopIcon(toolbarMonitorIcon, 28, 26);
    toolbarMonitorClearIcon = createClearIcon(toolbarMonitorIcon, 28, 26);

    toolbarExceptionIcon = loadOverlaidIcon("/icons/toolbar/exception.png", background3Icon);
    toolbarExceptionStartIcon = createStartIcon(toolbarExceptionIcon, 23, 25);
    toolbarExceptionStopIcon = createStopIcon(toolbarExceptionIcon, 24, 26);
    toolbarExceptionClearIcon = createClearIcon(toolbarExceptionIcon, 24, 26);

    toolbarTelemetryIcon = loadOverlaidIcon("/icons/toolbar/telemetry.png", background4Icon);
    toolbarTelemetryStartIcon = createStartIcon(toolbarTelemetryIcon, 26, 26);
    toolbarTelemetryStopIcon = createStopIcon(toolbarTelemetryIcon, 26, 26);
    toolbarTelemetryClearIcon = createClearIcon(toolbarTelemetryIcon, 26, 26);

    toolbarPauseIcon = loadOverlaidIcon("/icons/toolbar/pause.png", background4Icon);
    toolbarRefreshIcon = loadOverlaidIcon("/icons/toolbar/refresh.png", background4Icon);
    toolbarDownloadIcon = loadOverlaidIcon("/icons/toolbar/download.png", background4Icon);

    // Derived from the drawer icons loaded earlier, so those assignments must come first.
    databaseToolbarIcon = databaseDrawerIcon.colorize(monitorColors);
    jndiToolbarIcon = jndiDrawerIcon.colorize(memoryColors);

    eventWebIcon = iconLoader.load("/icons/events/event_web.png").colorize(eventColors);
    eventOtherIcon = iconLoader.load("/icons/events/event_other.png");
    eventTableFullIcon = iconLoader.load("/icons/events/table_full.png");

    unfoldIcon = iconLoader.load("/icons/flame-graph/unfold.png").colorize(IconEffect.SECONDARY);

    directReferenceLabel = labeledIcon(iconLoader.load("/icons/object-explorer/direct-ref.png").colorize(IconEffect.SECONDARY), "Reference");
    // Uses the same text as directReferenceLabel on a different image.
    backReferenceLabel = labeledIcon(iconLoader.load("/icons/object-explorer/back-ref.png").colorize(IconEffect.SECONDARY), "Reference");

    appDomainLabel = labeledIcon(iconLoader.load("/icons/object-explorer/app_domain.png")
        .colorize(new ColorPair(new Color(0x2E7D48), new Color(0x6DD868))), "Application domain");

    // Reads netModuleDrawerIcon, which is assigned earlier in this constructor.
    moduleLabel = labeledIcon(netModuleDrawerIcon.colorize(IconEffect.SECONDARY), "Module");

    headerConfigureIcon = iconLoader.load("/icons/header_configure.png").colorize(IconRegistry.highlightColors);
    headerMagnifierIcon = iconLoader.load("/icons/header_magnifier.png").colorize(IconRegistry.highlightColors);
    // Translucent grey pair; the boolean Color constructor reads the top byte of each value as
    // alpha.
    plotterConfigureIcon = iconLoader.load("/icons/plotter_configure.png")
        .colorize(new ColorPair(new Color(0x9F8C8C8C, true), new Color(0x84B3B3B3, true)));

    editIcon = iconLoader.load("/icons/apps-monitoring/edit.png").colorize(IconRegistry.highlightColors);
    remoteIcon = iconLoader.load("/icons/apps-monitoring/remote.png").colorize(IconRegistry.tabAccentColors);

    annotateIcon = iconLoader.load("/icons/annotate.png").colorize(new ColorPair(new Color(0xFFA0A0A0, true), new Color(0xFF6E6E6E, true)));
    refreshIcon = iconLoader.load("/icons/refresh.png").colorize(IconRegistry.highlightColors);

    excludedByAdaptiveTracingLabel = loadLabeledIcon("/icons/call-tree/excluded_by_adaptive_tracing.png",
        "Method was excluded by adaptive tracing");

    thisMachineLabel = loadLabeledIcon("/icons/apps-monitoring/home.png",
        "This machine");

    markOkIcon = iconLoader.load("/icons/mark_ok.png");
    markOk32Icon = iconLoader.load("/icons/mark_ok-32.png");
    markNotOkIcon = iconLoader.load("/icons/mark_not_ok.png");

    welcomeAppIcon = iconLoader.load("/icons/welcome/app.png");
    welcomeAppsIcon = iconLoader.load("/icons/welcome/apps.png");
    welcomeBrokerIcon = iconLoader.load("/icons/welcome/broker.png");
    welcomeCiServerIcon = iconLoader.load("/icons/welcome/ci-server.png");
    welcomeDemoIcon = iconLoader.load("/icons/welcome/demo.png");
    welcomeDockerIcon = iconLoader.load("/icons/welcome/docker.png");
    welcomeDocsIcon = iconLoader.load("/icons/welcome/docs.png");
    welcomeHelpIcon = iconLoader.load("/icons/welcome/help.png");
    welcomeIdeIcon = iconLoader.load("/icons/welcome/ide.png");
    welcomeIisIcon = iconLoader.load("/icons/welcome/iis.png");
    welcomeLaptopIcon = iconLoader.load("/icons/welcome/laptop.png");
    welcomeOpenIcon = iconLoader.load("/icons/welcome/open.png");
    welcomeRemoteIcon = iconLoader.load("/icons/welcome/remote.png");

    welcomeGradient1Icon = iconLoader.load("/icons/welcome/gradient1.png");
    welcomeGradient2Icon = iconLoader.load("/icons/welcome/gradient2.png");
    welcomeGradient3Icon = iconLoader.load("/icons/welcome/gradient3.png");
    welcomeGradient4Icon = iconLoader.load("/icons/welcome/gradient4.png");

    fileViewDirectoryIcon = iconLoader.load("/icons/file-view/directory.png");
    fileViewFileIcon = iconLoader.load("/icons/file-view/file.png");
    fileViewComputerIcon = iconLoader.load("/icons/file-view/computer.png");
    fileViewDriveIcon = iconLoader.load("/icons/file-view/drive.png");

    flameAlignCenterIcon = iconLoader.load("/icons/flame-graph/align_center.png").colorize(IconRegistry.highlightColors);
    flameAlignLeftIcon = iconLoader.load("/icons/flame-graph/align_left.png").colorize(IconRegistry.highlightColors);
    flameAlignRightIcon = iconLoader.load("/icons/flame-graph/align_right.png").colorize(IconRegistry.highlightColors);
    flameColorsIcon = iconLoader.load("/icons/flame-graph/colors.png").colorize(IconRegistry.highlightColors);
    flameZoomInIcon = iconLoader.load("/icons/flame-graph/zoom_in.png").colorize(IconRegistry.highlightColors);
    flameZoomOutIcon = iconLoader.load("/icons/flame-graph/zoom_out.png").colorize(IconRegistry.highlightColors);

    fileViewDetailsIcon = iconLoader.load("/icons/file-view/details.png");
    fileViewHomeIcon = iconLoader.load("/icons/file-view/home.png");
    fileViewListIcon = iconLoader.load("/icons/file-view/list.png");
    fileViewNewIcon = iconLoader.load("/icons/file-view/new.png");
    fileViewUpIcon = iconLoader.load("/icons/file-view/up.png");

    warningBigIcon = iconLoader.load("/icons/warning_big.png");

    eclipseIcon = iconLoader.load("/icons/ide-integration/eclipse.png");
    ideaIcon = iconLoader.load("/icons/ide-integration/idea.png");
    netbeansIcon = iconLoader.load("/icons/ide-integration/netbeans.png");
    terminalIcon = iconLoader.load("/icons/ide-integration/terminal.png");

    teleSmoothIcon = iconLoader.load("/icons/tele_smooth.png").colorize(IconRegistry.highlightColors);
    teleStickyIcon = iconLoader.load("/icons/tele_sticky.png").colorize(IconRegistry.highlightColors);

    expandAllIcon = iconLoader.load("/icons/expand_all.png").colorize(IconRegistry.highlightColors);
    collapseAllIcon = iconLoader.load("/icons/collapse_all.png").colorize(IconRegistry.highlightColors);
    copyAllIcon = iconLoader.load("/icons/copy_all.png").colorize(IconRegistry.highlightColors);
    pinIcon = iconLoader.load("/icons/pin.png").colorize(IconRegistry.highlightColors);

    visibilityIcon = iconLoader.load("/icons/visibility.png").colorize(IconRegistry.highlightColors);
    visibilityOffIcon = iconLoader.load("/icons/visibility_off.png").colorize(IconEffect.DIMMED);
    // Reloads the same file as visibilityIcon rather than recoloring it, then applies
    // IconEffect.DIMMED.
    visibilityDimmedIcon = iconLoader.load("/icons/visibility.png").colorize(IconEffect.DIMMED);
  }
}
