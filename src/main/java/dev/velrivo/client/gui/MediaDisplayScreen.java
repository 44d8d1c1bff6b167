/*
 * Drives the settings screen of a media display block: a live preview, a source URL row with load,
 * retry and details buttons, transport and audio controls, and either a short simple layout or a
 * tabbed, scrolling option grid. Every edit goes into a local DisplaySettingsDraft. markDirty
 * schedules a debounced send, and each render frame first merges server data in through a
 * three-way merge against the baseline, then flushes due changes, then refreshes button states.
 * Widgets are torn down and rebuilt from the draft whenever the mode, tab, scroll row or merged
 * state changes, and the focused text field is committed before that happens.
 */
package dev.velrivo.client.gui;

import com.mojang.math.Axis;

import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaSource;
import dev.velrivo.api.PlaybackState;
import dev.velrivo.client.ClientMediaBootstrap;
import dev.velrivo.client.ClientMediaRuntime;
import dev.velrivo.client.gui.components.FlatButton;
import dev.velrivo.client.media.DefaultMediaPlayer;
import dev.velrivo.client.media.bootstrap.BootstrapSnapshot;
import dev.velrivo.client.media.bootstrap.BootstrapState;
import dev.velrivo.client.media.bootstrap.ToolId;
import dev.velrivo.client.media.bootstrap.ToolState;
import dev.velrivo.client.media.bootstrap.ToolStatus;
import dev.velrivo.client.render.MediaLoadingProgress;
import dev.velrivo.common.audio.AttenuationCurve;
import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.config.VelriVoClientConfig;
import dev.velrivo.common.display.AspectMode;
import dev.velrivo.common.display.DisplayGeometry;
import dev.velrivo.common.display.DisplayLimits;
import dev.velrivo.common.display.DisplaySettingsDraft;
import dev.velrivo.common.display.MediaQuality;
import dev.velrivo.common.display.MediaUvTransform;
import dev.velrivo.common.display.RedstoneBehavior;
import dev.velrivo.common.menu.MediaDisplayMenu;
import dev.velrivo.common.network.DisplayAction;
import dev.velrivo.common.network.DisplayActionPacket;
import dev.velrivo.common.network.DisplayConfigurationPacket;
import dev.velrivo.common.network.VelriVoNetwork;
import dev.velrivo.common.playlist.PlaylistLoopMode;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.HttpTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

/**
 * Holds the draft and baseline copies of the display settings, the layout coordinates computed by
 * rebuildWidgets, and the id maps that the probe methods use to drive widgets from outside the
 * screen.
 */
public final class MediaDisplayScreen extends AbstractContainerScreen<MediaDisplayMenu> {
    private static final int ACCENT = 0xFF2DD4BF;
    private static final int PANEL = 0xF21A232B;
    private static final int PANEL_DARK = 0xFF0D141A;
    private static final int TEXT = 0xFFE3EEF1;
    private static final int MUTED_TEXT = 0xFFA9BAC0;
    private static final int ERROR_TEXT = 0xFFFF9A8F;
    /**
     * The 150 ms delay between the last edit and the configuration send. markDirty restarts it on
     * every change, so a burst of edits goes out as one packet.
     */
    private static final long DEBOUNCE_NANOS = 150_000_000L;
    /**
     * For 700 ms after any send, syncFromServer skips merging, so server data that may not yet
     * reflect that send does not overwrite the draft.
     */
    private static final long SYNC_QUIET_NANOS = 700_000_000L;
    /**
     * The vertical pitch of one option-grid row in pixels. Widgets are 20 high, so each row leaves
     * a 3-pixel gap.
     */
    private static final int ROW = 23;

    /**
     * The increments offered by the advanced size steppers. sizeStepIndex selects one, and the
     * step button's label uses the key screen.velrivo.step.<index>.
     */
    private static final float[] SIZE_STEPS = {1.0F, 0.5F, 0.1F};
    private static final ResourceLocation EMPTY_TEXTURE = texture("display_empty");
    private static final ResourceLocation LOADING_TEXTURE = texture("display_loading");
    private static final ResourceLocation ERROR_TEXTURE = texture("display_error");

    /**
     * The limits passed to the draft's size setters, resets and fits. They also give the range of
     * the offset sliders and fields.
     */
    private final DisplayLimits clientLimits = DisplayLimits.safeDefaults();
    /**
     * Maps probe ids to widgets and is refilled on every rebuild. isViewControl, probePress and
     * updateControlState look widgets up here. A later put with the same id replaces the earlier
     * entry.
     */
    private final Map<String, AbstractWidget> probeWidgets = new LinkedHashMap<>();
    /**
     * Text fields addressed by probeType and probeFieldValue: the size fields, the offset fields
     * and the playback group.
     */
    private final Map<String, CommitBox> probeFields = new LinkedHashMap<>();
    /**
     * Callbacks that recompute the label of every cycle and toggle button. They run after any
     * slider or button change, so labels that read other draft values stay current.
     */
    private final List<Runnable> labelRefreshers = new ArrayList<>();
    /**
     * Text lines whose suppliers are evaluated again on every frame in render. They are cleared
     * and refilled with the widgets.
     */
    private final List<LiveText> liveTexts = new ArrayList<>();
    /**
     * The grid cells of the current advanced section. Each factory creates its widgets only when
     * placeCells puts the cell in the visible rows.
     */
    private final List<Cell> cells = new ArrayList<>();
    /**
     * Read from the client config when the screen is built. It falls back to simple mode when the
     * config value cannot be read.
     */
    private boolean advanced = readAdvancedPreference();
    private Section section = Section.IMAGE;
    /**
     * Index into SIZE_STEPS. It starts at 0, which is the 1.0 block step.
     */
    private int sizeStepIndex;
    /**
     * The first grid row shown. It is clamped in placeCells to 0 through totalRows minus
     * visibleRows.
     */
    private int scrollRow;
    private int totalRows;
    private int visibleRows;

    /**
     * The local, editable copy of the display settings. It stays null until init first finds the
     * block entity.
     */
    private DisplaySettingsDraft draft;
    /**
     * The last state known to be shared with the server, used as the merge base: merge(server,
     * baseline, draft) keeps local edits and takes remote ones.
     */
    private DisplaySettingsDraft baseline;

    private EditBox urlField;
    private CommitBox widthField;
    private CommitBox heightField;
    private Button playPauseButton;
    private Button stopButton;
    private Button detailsButton;
    private Button retryButton;
    private MediaTimeline timeline;
    private Component validationMessage;
    private boolean showTechnicalDetails;
    /**
     * Set while code writes into a text field, so the CommitBox responder does not mark that write
     * as a user edit.
     */
    private boolean programmatic;
    /**
     * True only around clearWidgets, so that fields losing focus as they are removed do not commit
     * a second time.
     */
    private boolean rebuilding;
    /**
     * Set between mouse press and release. While it is set, flushPending holds back sends and
     * syncFromServer skips merges, so dragging a slider is not interrupted.
     */
    private boolean mouseHeld;
    /**
     * Volume goes out as its own SET_VOLUME action, not inside the configuration packet, so it has
     * its own pending flag.
     */
    private boolean volumeDirty;
    /**
     * The nanoTime at which pending changes become due. Zero means nothing is pending.
     */
    private long dueNanos;
    /**
     * The time of the last packet sent from this screen. syncFromServer measures SYNC_QUIET_NANOS
     * from it.
     */
    private long lastSendNanos;

    /**
     * The preview box and source column coordinates, recomputed on every rebuild and read by the
     * render methods.
     */
    private int previewX;
    private int previewY;
    private int previewWidth;
    private int previewHeight;
    private int sourceX;
    private int sourceWidth;
    /**
     * The vertical bounds of the scrolling option grid. renderBg and mouseScrolled use them in
     * advanced mode.
     */
    private int contentTop;
    private int contentBottom;
    private int optionsLeft;
    private int optionsWidth;
    /**
     * The single thumbnail this screen keeps registered with the texture manager, and the URI it
     * was loaded from.
     */
    private URI thumbnailUri;
    private ResourceLocation thumbnailLocation;

    public MediaDisplayScreen(MediaDisplayMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 440;
        this.imageHeight = 330;
        // Moves the inventory label far outside the panel. renderLabels also draws nothing.
        this.inventoryLabelY = 10000;
    }

    @Override
    protected void init() {
        // Panel width is the window width minus 8, clamped to 300 through 440. For example, a
        // 350-wide window gives 342. A window narrower than 308 still gets 300.
        imageWidth = Math.min(440, Math.max(300, width - 8));
        imageHeight = Math.min(330, Math.max(220, height - 8));
        super.init();
        MediaDisplayBlockEntity display = display();
        // The draft is created only once. Later init calls, such as after a window resize, keep
        // the edits in progress.
        if (draft == null && display != null) {
            draft = DisplaySettingsDraft.from(display.data());
            baseline = draft.copy();
        }
        // Null means keep whatever text the URL field currently holds.
        rebuildWidgets(null);
    }

    private void rebuildWidgets(String preservedUrl) {
        // Changing mode/tab rebuilds the field being edited; commit before discarding it.
        if (getFocused() instanceof CommitBox focused) {
            focused.commitNow();
        }
        // Carries typed but not yet loaded URL text across the rebuild, since urlField is
        // recreated below.
        if (preservedUrl == null && urlField != null) {
            preservedUrl = urlField.getValue();
        }
        // Fields lose focus while clearWidgets removes them. The rebuilding flag stops them
        // committing again after the explicit commit above.
        rebuilding = true;
        clearWidgets();
        rebuilding = false;
        probeWidgets.clear();
        probeFields.clear();
        labelRefreshers.clear();
        liveTexts.clear();
        cells.clear();
        // Clears references to removed widgets so refreshSizeFields and updateControlState skip
        // controls that the new layout may not create.
        widthField = null;
        heightField = null;
        playPauseButton = null;
        stopButton = null;
        timeline = null;
        MediaDisplayBlockEntity display = display();
        // Without a block entity or a draft the screen stays empty. init runs this again once the
        // display can be found.
        if (display == null || draft == null) {
            return;
        }

        // Below 380 pixels wide, the transport takes two rows (48 pixels), with the timeline on
        // its own second row.
        boolean compact = imageWidth < 380;
        int transportHeight = compact ? 48 : 24;
        int previewHeightWanted;
        if (advanced) {
            // Advanced mode keeps a small preview and uses the full panel height for the option grid.
            previewHeightWanted = 72;
            // Advanced mode restores the full clamped panel height, which simple mode may have
            // shrunk.
            imageHeight = Math.min(330, Math.max(220, height - 8));
        } else {
            // The fixed height around the preview, in the non-compact case: 38 + 24 + 4 + 20 + 4 +
            // 20 + 14 = 124. The preview then gets the window height minus 8 minus 124, clamped to
            // 70 through 112. A 240-high window gives 108 and a panel of 232; a 400-high window
            // gives 112 and a panel of 236.
            int fixed = 38 + transportHeight + 4 + 20 + 4 + 20 + 14;
            previewHeightWanted = Math.max(70, Math.min(112, height - 8 - fixed));
            imageHeight = Math.min(height - 8, fixed + previewHeightWanted);
        }
        // Recentres the panel after imageWidth and imageHeight may have changed.
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
        // The inner right edge, 10 pixels in from the panel border. Right-aligned controls measure
        // from it.
        int right = leftPos + imageWidth - 10;

        Component closeLabel = Component.translatable("screen.velrivo.close");
        int closeWidth = font.width(closeLabel) + 18;
        Button close = addProbe("close", FlatButton.create(
                right - closeWidth, topPos + 6, closeWidth, closeLabel, this::onClose));
        // The button names the mode a press switches to, not the current one.
        Component modeLabel = Component.translatable(advanced
                ? "screen.velrivo.mode_simple" : "screen.velrivo.mode_advanced");
        int modeWidth = font.width(modeLabel) + 18;
        addProbe("mode_toggle", FlatButton.create(
                close.getX() - 6 - modeWidth, topPos + 6, modeWidth, modeLabel, this::toggleMode));

        previewX = leftPos + 10;
        previewY = topPos + 32;
        previewHeight = previewHeightWanted;
        // The preview is 16:9 at the chosen height but at most half the panel minus 12. A height
        // of 112 gives round(199.1) = 199, which fits under the cap of 208 for a 440 panel.
        previewWidth = Math.min(Math.round(previewHeight * 16.0F / 9.0F), imageWidth / 2 - 12);
        sourceX = previewX + previewWidth + 10;
        sourceWidth = right - sourceX;

        Component loadLabel = Component.translatable("screen.velrivo.load");
        // The load button is at least 54 wide. The URL field takes the rest of the source column
        // minus a 4-pixel gap.
        int loadWidth = Math.max(54, font.width(loadLabel) + 16);
        urlField = new EditBox(font, sourceX, previewY + 12, sourceWidth - loadWidth - 4, 20,
                Component.translatable("screen.velrivo.url"));
        urlField.setMaxLength(4096);
        urlField.setHint(Component.translatable("screen.velrivo.url_hint")
                .withStyle(style -> style.withColor(0x7F8D93)));
        // An explicit preserved value wins. Otherwise the field starts from the server's current
        // source URL.
        urlField.setValue(preservedUrl == null ? display.data().sourceUrl() : preservedUrl);
        addRenderableWidget(urlField);
        probeWidgets.put("url", urlField);
        addProbe("load", FlatButton.create(sourceX + sourceWidth - loadWidth, previewY + 12, loadWidth,
                loadLabel, this::loadUrl));

        // Retry and details split the row below the title line. updateControlState shows or hides
        // each on every frame.
        int auxWidth = (sourceWidth - 4) / 2;
        retryButton = addProbe("retry", FlatButton.create(sourceX, previewY + 56, auxWidth,
                Component.translatable("screen.velrivo.retry"), this::retry));
        detailsButton = addProbe("details", FlatButton.create(sourceX + auxWidth + 4, previewY + 56,
                sourceWidth - auxWidth - 4, Component.translatable("screen.velrivo.details"),
                () -> showTechnicalDetails = !showTechnicalDetails));

        int ty = previewY + previewHeight + 6;
        // The play button is sized for the wider of the play and pause labels, since
        // updateControlState swaps between them without resizing.
        int playWidth = Math.max(font.width(Component.translatable("screen.velrivo.play")),
                font.width(Component.translatable("screen.velrivo.pause"))) + 18;
        int stopWidth = font.width(Component.translatable("screen.velrivo.stop")) + 18;
        Component muteLabel = Component.translatable("screen.velrivo.mute");
        int muteWidth = font.width(muteLabel) + 28;
        // Only in the non-compact simple layout do the mute box and volume slider sit in the
        // source column, beside the preview.
        boolean audioBesideSource = !advanced && !compact;
        // Volume width per layout. Compact takes what is left right of play, stop and mute, at
        // least 70. Beside the source it takes the column minus the mute box. Otherwise it is a
        // fifth of the panel, kept to 76 through 96.
        int volumeWidth = compact ? Math.max(70, right - (previewX + playWidth + stopWidth + muteWidth + 12))
                : audioBesideSource ? sourceWidth - muteWidth - 6 : Math.min(96, Math.max(76, imageWidth / 5));

        playPauseButton = addProbe("play_pause", FlatButton.create(previewX, ty, playWidth,
                Component.translatable("screen.velrivo.play"), this::togglePlayback));
        stopButton = addProbe("stop", FlatButton.create(previewX + playWidth + 4, ty, stopWidth,
                Component.translatable("screen.velrivo.stop"), () -> send(DisplayAction.STOP, "")));

        int muteX;
        int timelineX;
        int timelineWidth;
        int audioY = ty;
        if (compact) {
            // Volume is right-aligned, leaving the row below free for a full-width timeline.
            muteX = previewX + playWidth + stopWidth + 8;
            timelineX = previewX;
            timelineWidth = right - previewX;
        } else if (audioBesideSource) {
            // The audio row aligns with the bottom of the preview in the source column, so the
            // timeline can take the whole transport row after play and stop.
            audioY = previewY + previewHeight - 20;
            muteX = sourceX;
            timelineX = previewX + playWidth + stopWidth + 8;
            timelineWidth = right - timelineX;
        } else {
            // The timeline fills the space between stop and the mute box, with a 6-pixel gap.
            timelineX = previewX + playWidth + stopWidth + 8;
            muteX = right - volumeWidth - 4 - muteWidth;
            timelineWidth = muteX - 6 - timelineX;
        }
        Checkbox mute = Checkbox.builder(muteLabel, font)
                .pos(muteX, audioY)
                .selected(draft.muted())
                .onValueChange((box, value) -> {
                    // Mute updates the draft and sends its own TOGGLE_MUTE action at once.
                    // Stamping lastSendNanos keeps syncFromServer from merging stale server state
                    // for the next 700 ms.
                    draft.setMuted(value);
                    send(DisplayAction.TOGGLE_MUTE, "");
                    lastSendNanos = System.nanoTime();
                })
                .build();
        addProbe("mute", mute);
        // The initial value is capped at 1.0 to fit the slider range.
        LabeledSlider volume = new LabeledSlider(right - volumeWidth, audioY, volumeWidth,
                Component.translatable("screen.velrivo.volume"), 0.0, 1.0,
                Math.min(1.0F, draft.volume()),
                value -> {
                    draft.setVolume((float) value);
                    // Math.max keeps an already later deadline. Since dueNanos is also the
                    // configuration deadline, the flush that sends the volume sends a
                    // configuration packet too.
                    volumeDirty = true;
                    dueNanos = Math.max(dueNanos, System.nanoTime() + DEBOUNCE_NANOS);
                },
                MediaDisplayScreen::percent);
        addProbe("volume", volume);

        int timelineY = ty;
        if (compact) {
            timelineY = ty + 24;
        }
        // The timeline reads position and duration from the local player and asks the server to
        // seek by sending the target as a decimal millisecond string.
        timeline = addRenderableWidget(new MediaTimeline(timelineX, timelineY, timelineWidth,
                this::previewPosition, this::previewDuration,
                millis -> send(DisplayAction.SEEK_MS, Long.toString(millis))));

        // Options start 4 pixels below the transport block, which is one or two rows tall.
        int below = ty + transportHeight + 4;
        optionsLeft = previewX;
        optionsWidth = right - previewX;
        if (advanced) {
            buildAdvanced(below);
        } else {
            buildSimple(below, right);
        }
        // Runs last, so it sees every widget the layout added.
        applyReadOnly();
    }

    private boolean readOnly() {
        // Read-only comes from the menu's edit permission, asked each time rather than cached.
        return !menu.canEdit();
    }

    /**
     * Disables every editing widget for players without edit permission; the view controls
     * (close, mode toggle, details, retry and tabs) stay usable.
     */
    private void applyReadOnly() {
        if (!readOnly()) {
            return;
        }
        // Every widget not on the view-control list is deactivated, and text boxes are also made
        // non-editable. Cell widgets that were never registered through addProbe are therefore
        // disabled as well.
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget && !isViewControl(widget)) {
                widget.active = false;
                if (widget instanceof EditBox box) {
                    box.setEditable(false);
                }
            }
        }
    }

    private boolean isViewControl(AbstractWidget widget) {
        // Compares widgets by identity against the registered ids. Ids close, mode_toggle,
        // details, retry and any tab_ prefix count as view controls.
        for (Map.Entry<String, AbstractWidget> entry : probeWidgets.entrySet()) {
            String id = entry.getKey();
            if (entry.getValue() == widget && (id.equals("close") || id.equals("mode_toggle")
                    || id.equals("details") || id.equals("retry") || id.startsWith("tab_"))) {
                return true;
            }
        }
        return false;
    }

    private void buildSimple(int top, int right) {
        int gap = 8;
        // Width and height steppers share the row as two halves with an 8-pixel gap. They always
        // step by one block.
        int half = (right - previewX - gap) / 2;
        addStepper(previewX, top, half, true, 1.0F, false);
        addStepper(previewX + half + gap, top, half, false, 1.0F, false);

        int row2 = top + 24;
        Component ratioLabel = Component.translatable("screen.velrivo.keep_ratio");
        Checkbox ratio = Checkbox.builder(ratioLabel, font)
                .pos(previewX, row2)
                .selected(draft.ratioLocked())
                .onValueChange((box, value) -> {
                    draft.setRatioLocked(value);
                    markDirty();
                })
                .build();
        addProbe("keep_ratio", ratio);
        Component fitLabel = Component.translatable("screen.velrivo.fit_media");
        // The fit button is as wide as its label plus 22, but no wider than the space right of the
        // ratio checkbox.
        int fitWidth = Math.min(right - previewX - ratio.getWidth() - 8, font.width(fitLabel) + 22);
        Button fit = addProbe("fit_media", FlatButton.create(
                right - fitWidth, row2, fitWidth, fitLabel, this::fitToMedia));
        fit.setTooltip(Tooltip.create(Component.translatable("screen.velrivo.tooltip.fit_media")));
        // Fit is enabled only once the player reports both media dimensions. updateControlState
        // rechecks this every frame.
        fit.active = mediaAspectRatio().isPresent();
        probeWidgets.put("fit_media", fit);
    }

    private void buildAdvanced(int tabsY) {
        Section[] sections = Section.values();
        // Tabs share the options width with 4-pixel gaps. For example, 420 pixels and five
        // sections give (420 - 16) / 5 = 80 each.
        int tabWidth = (optionsWidth - 4 * (sections.length - 1)) / sections.length;
        for (Section candidate : sections) {
            Button tab = addProbe("tab_" + candidate.id, FlatButton.createTab(
                    optionsLeft + candidate.ordinal() * (tabWidth + 4), tabsY, tabWidth,
                    Component.translatable(candidate.translationKey), () -> {
                        // Switching tab resets the scroll and rebuilds, so the new section's cells
                        // are created from the current draft.
                        section = candidate;
                        scrollRow = 0;
                        rebuildWidgets(null);
                    }));
            // The current section's tab is inactive and acts as a marker. probePress still reports
            // success for it without pressing.
            tab.active = candidate != section;
        }
        contentTop = tabsY + 24;
        // Read-only leaves 16 pixels at the bottom for the notice that render draws 12 pixels
        // above the panel edge.
        contentBottom = topPos + imageHeight - (readOnly() ? 16 : 4);
        // Leave room on the right for the scrollbar.
        optionsWidth = (leftPos + imageWidth - 10) - optionsLeft - 6;
        buildSectionCells();
        placeCells();
    }

    private void buildSectionCells() {
        // Each section only registers cells here. No widget exists until placeCells assigns
        // positions.
        switch (section) {
            case IMAGE -> imageCells();
            case SIZE -> sizeCells();
            case AUDIO -> audioCells();
            case PLAYBACK -> playbackCells();
            case ADVANCED -> advancedCells();
        }
    }

    private void cell(int span, CellFactory factory) {
        // span is the number of grid columns the cell wants. placeCells clamps it to the columns
        // that exist.
        cells.add(new Cell(span, factory));
    }

    private void placeCells() {
        // Three columns when the options area is at least 330 wide, otherwise two. Cell width
        // subtracts 4-pixel gaps between the columns.
        int columns = optionsWidth >= 330 ? 3 : 2;
        int gap = 4;
        int cellWidth = (optionsWidth - gap * (columns - 1)) / columns;
        // The extra 3 lets the last row count when only its 20-pixel widget fits, not the full
        // 23-pixel pitch. A 200-pixel area gives 203 / 23 = 8 rows, which need 7 × 23 + 20 = 181
        // pixels.
        visibleRows = Math.max(1, (contentBottom - contentTop + 3) / ROW);
        int row = 0;
        int column = 0;
        List<int[]> placements = new ArrayList<>();
        for (Cell cell : cells) {
            // A span-3 cell in a two-column grid becomes span 2 and fills its row.
            int span = Math.min(cell.span, columns);
            // A cell that does not fit in what is left of the current row starts a new row.
            if (column + span > columns) {
                row++;
                column = 0;
            }
            placements.add(new int[] {row, column, span});
            column += span;
            if (column >= columns) {
                row++;
                column = 0;
            }
        }
        // A row left partly filled still counts. Five span-1 cells in three columns give two rows.
        totalRows = column == 0 ? row : row + 1;
        // Clamps the scroll row after the column count or cell list changed. For example, 10 rows
        // with 8 visible allow rows 0 to 2.
        scrollRow = Math.max(0, Math.min(scrollRow, Math.max(0, totalRows - visibleRows)));
        for (int index = 0; index < cells.size(); index++) {
            int[] placement = placements.get(index);
            if (placement[0] < scrollRow || placement[0] >= scrollRow + visibleRows) {
                continue; // scrolled out; it gets no widget so it cannot receive clicks
            }
            // x steps by whole cells plus gaps. w covers span cells and the gaps between them, so
            // span 2 at cell width 100 gives 204.
            int x = optionsLeft + placement[1] * (cellWidth + gap);
            int w = cellWidth * placement[2] + gap * (placement[2] - 1);
            int y = contentTop + (placement[0] - scrollRow) * ROW;
            cells.get(index).factory.add(x, y, w);
        }
    }

    private void imageCells() {
        // Opacity runs from 0 to 1 and is shown as a percentage.
        cell(1, (x, y, w) -> slider(x, y, w, "screen.velrivo.opacity", 0.0, 1.0, draft.opacity(),
                v -> draft.setOpacity((float) v), MediaDisplayScreen::percent, null));
        // Brightness runs to 2.0, so the label can reach 200 %. The preview can only show up to
        // 1.0 of it.
        cell(1, (x, y, w) -> slider(x, y, w, "screen.velrivo.brightness", 0.0, 2.0, draft.brightness(),
                v -> draft.setBrightness((float) v), MediaDisplayScreen::percent, null));
        cell(1, (x, y, w) -> toggle(x, y, w, "screen.velrivo.model", draft::modelVisible,
                draft::setModelVisible, "screen.velrivo.tooltip.model"));
        // Crop runs up to 0.45 per axis. renderPreview adds it on both sides of the UV range.
        cell(1, (x, y, w) -> slider(x, y, w, "screen.velrivo.crop_horizontal", 0.0, 0.45,
                draft.cropHorizontal(), v -> draft.setCropHorizontal((float) v),
                MediaDisplayScreen::percent, "screen.velrivo.tooltip.crop"));
        cell(1, (x, y, w) -> slider(x, y, w, "screen.velrivo.crop_vertical", 0.0, 0.45,
                draft.cropVertical(), v -> draft.setCropVertical((float) v),
                MediaDisplayScreen::percent, "screen.velrivo.tooltip.crop"));
        cell(1, (x, y, w) -> cycle(x, y, w, "screen.velrivo.aspect_value", "aspect",
                AspectMode.values(), draft::aspectMode, draft::setAspectMode,
                "screen.velrivo.tooltip.aspect"));
        // Each press adds 90 degrees through the draft's setter. The label shows the stored
        // rotation rounded to whole degrees.
        cell(1, (x, y, w) -> cycleButton(x, y, w,
                () -> Component.translatable("screen.velrivo.rotation_value",
                        (Math.round(draft.rotation()) + "°")),
                () -> draft.setRotation(draft.rotation() + 90.0F),
                "screen.velrivo.tooltip.rotation"));
        cell(1, (x, y, w) -> toggle(x, y, w, "screen.velrivo.flip_h", draft::flipHorizontal,
                draft::setFlipHorizontal, null));
        cell(1, (x, y, w) -> toggle(x, y, w, "screen.velrivo.flip_v", draft::flipVertical,
                draft::setFlipVertical, null));
        cell(1, (x, y, w) -> cycle(x, y, w, "screen.velrivo.quality", "quality", MediaQuality.values(),
                draft::requestedQuality, draft::setRequestedQuality,
                "screen.velrivo.tooltip.quality"));
        // Spans two columns. Its text is recomputed every frame from the live player.
        cell(2, (x, y, w) -> text(x + 2, y + 6, w - 2, this::effectiveQualityText, MUTED_TEXT));
    }

    private void sizeCells() {
        // The advanced steppers use the step that is currently selected. The tooltips read it too,
        // so changing the step needs a rebuild.
        cell(1, (x, y, w) -> addStepper(x, y, w, true, SIZE_STEPS[sizeStepIndex], true));
        cell(1, (x, y, w) -> addStepper(x, y, w, false, SIZE_STEPS[sizeStepIndex], true));
        cell(1, (x, y, w) -> cycleButton(x, y, w,
                () -> Component.translatable("screen.velrivo.step_value",
                        Component.translatable("screen.velrivo.step." + sizeStepIndex)),
                () -> {
                    // Cycles 1.0, then 0.5, then 0.1, then back to 1.0, and rebuilds so the
                    // steppers are recreated with the new step.
                    sizeStepIndex = (sizeStepIndex + 1) % SIZE_STEPS.length;
                    rebuildWidgets(null);
                },
                "screen.velrivo.tooltip.step"));
        cell(1, (x, y, w) -> toggle(x, y, w, "screen.velrivo.ratio_lock", draft::ratioLocked,
                draft::setRatioLocked, "screen.velrivo.tooltip.ratio_lock"));
        cell(1, (x, y, w) -> {
            Button fit = addProbe("fit_media", FlatButton.create(x, y, w,
                    Component.translatable("screen.velrivo.fit_media"), this::fitToMedia));
            fit.active = mediaAspectRatio().isPresent();
            fit.setTooltip(Tooltip.create(Component.translatable("screen.velrivo.tooltip.fit_media")));
        });
        cell(1, (x, y, w) -> {
            Button reset = addProbe("reset_size", FlatButton.create(x, y, w,
                    Component.translatable("screen.velrivo.reset_dimensions"), () -> {
                        // Resets size within the client limits and then rewrites both size fields
                        // to show the result.
                        draft.resetDimensions(clientLimits);
                        markDirty();
                        refreshSizeFields();
                    }));
            reset.setTooltip(Tooltip.create(Component.translatable("screen.velrivo.tooltip.reset_size")));
        });
        // Each offset row pairs a slider with a precise text field bound to the same draft setter.
        cell(1, (x, y, w) -> offsetRow(x, y, w, "screen.velrivo.offset_h", "offset_h",
                "screen.velrivo.tooltip.position_horizontal", draft.offsetHorizontal(), draft::setOffsetHorizontal));
        cell(1, (x, y, w) -> offsetRow(x, y, w, "screen.velrivo.offset_v", "offset_v",
                "screen.velrivo.tooltip.position_vertical", draft.offsetVertical(), draft::setOffsetVertical));
        cell(1, (x, y, w) -> offsetRow(x, y, w, "screen.velrivo.offset_d", "offset_d",
                "screen.velrivo.tooltip.position_distance", draft.offsetForward(), draft::setOffsetForward));
        cell(1, (x, y, w) -> {
            Button recenter = addProbe("recenter", FlatButton.create(x, y, w,
                    Component.translatable("screen.velrivo.position_reset"), () -> {
                        // Zeroes all three offsets, then rebuilds, because the sliders and fields
                        // keep their own values and would otherwise still show the old offsets.
                        draft.setOffsetHorizontal(0.0);
                        draft.setOffsetVertical(0.0);
                        draft.setOffsetForward(0.0);
                        markDirty();
                        rebuildWidgets(null);
                    }));
            recenter.setTooltip(Tooltip.create(Component.translatable("screen.velrivo.tooltip.recenter")));
        });
    }

    private void audioCells() {
        // Initial values are capped at the top of the slider range, 64 near and 128 far.
        cell(1, (x, y, w) -> slider(x, y, w, "screen.velrivo.audio_near", 0.0, 64.0,
                Math.min(64.0F, draft.audioMinimumDistance()),
                v -> draft.setAudioMinimumDistance((float) v), MediaDisplayScreen::blocks,
                "screen.velrivo.tooltip.audio_near"));
        cell(1, (x, y, w) -> slider(x, y, w, "screen.velrivo.audio_far", 1.0, 128.0,
                Math.min(128.0F, draft.audioMaximumDistance()),
                v -> draft.setAudioMaximumDistance((float) v), MediaDisplayScreen::blocks,
                "screen.velrivo.tooltip.audio_far"));
        cell(1, (x, y, w) -> cycle(x, y, w, "screen.velrivo.attenuation", "attenuation",
                AttenuationCurve.values(), draft::attenuationCurve, draft::setAttenuationCurve,
                "screen.velrivo.tooltip.attenuation"));
        // A full-width explanatory line with no control.
        cell(3, (x, y, w) -> text(x + 2, y + 6, w - 2,
                () -> Component.translatable("screen.velrivo.tooltip.audio_environment").getString(),
                MUTED_TEXT));
    }

    /**
     * The redstone behaviours the button offers. POWER_TO_NEXT is not among them.
     */
    private static final RedstoneBehavior[] SELECTABLE_REDSTONE = {
            RedstoneBehavior.IGNORE, RedstoneBehavior.POWER_TO_PLAY, RedstoneBehavior.POWER_TO_PAUSE,
            RedstoneBehavior.POWER_TO_TOGGLE, RedstoneBehavior.POWER_TO_ENABLE
    };

    private void playbackCells() {
        // The toggle reads on only for CURRENT loop mode. Pressing it while any other mode is
        // stored sets CURRENT, and pressing it again sets NONE.
        cell(1, (x, y, w) -> toggle(x, y, w, "screen.velrivo.loop_media",
                () -> draft.playlistLoopMode() == PlaylistLoopMode.CURRENT,
                value -> draft.setPlaylistLoopMode(value
                        ? PlaylistLoopMode.CURRENT : PlaylistLoopMode.NONE),
                "screen.velrivo.tooltip.loop_media"));
        cell(1, (x, y, w) -> toggle(x, y, w, "screen.velrivo.resume", draft::resumePosition,
                draft::setResumePosition, "screen.velrivo.tooltip.resume"));
    }

    private void advancedCells() {
        cell(1, (x, y, w) -> slider(x, y, w, "screen.velrivo.render_distance", 8.0, 512.0,
                Math.min(512.0F, draft.renderDistance()), v -> draft.setRenderDistance((float) v),
                MediaDisplayScreen::blocks, "screen.velrivo.tooltip.render_distance"));
        cell(1, (x, y, w) -> cycle(x, y, w, "screen.velrivo.redstone", "redstone",
                SELECTABLE_REDSTONE,
                () -> draft.redstoneBehavior() == RedstoneBehavior.POWER_TO_NEXT
                        ? RedstoneBehavior.IGNORE : draft.redstoneBehavior(),
                draft::setRedstoneBehavior, "screen.velrivo.tooltip.redstone"));
        cell(1, (x, y, w) -> toggle(x, y, w, "screen.velrivo.debug", draft::debug,
                draft::setDebug, "screen.velrivo.tooltip.debug"));
        cell(3, (x, y, w) -> {
            Component label = Component.translatable("screen.velrivo.playback_group");
            // The label takes at most a third of the cell. The UUID field fills the rest, with
            // room for the 36 characters of a canonical UUID.
            int labelWidth = Math.min(w / 3, font.width(label) + 6);
            text(x + 2, y + 6, labelWidth, label::getString, MUTED_TEXT);
            CommitBox group = new CommitBox(font, x + labelWidth, y, w - labelWidth, 20, label);
            group.setMaxLength(36);
            group.setValue(draft.playbackGroup().toString());
            // setValue ran the responder with programmatic unset, which marked the field edited.
            // Clearing the flag keeps a blur without typing from committing.
            group.edited = false;
            group.commit = () -> {
                try {
                    // Input is trimmed and parsed as a UUID. On success the validation message is
                    // cleared and a send is scheduled.
                    draft.setPlaybackGroup(UUID.fromString(group.getValue().trim()));
                    validationMessage = null;
                    markDirty();
                } catch (IllegalArgumentException invalid) {
                    // Unparsable input shows an error and puts the draft's current group back into
                    // the field.
                    validationMessage = Component.translatable("screen.velrivo.invalid_playback_group");
                    group.setValue(draft.playbackGroup().toString());
                }
            };
            group.setTooltip(Tooltip.create(Component.translatable("screen.velrivo.tooltip.playback_group")));
            addRenderableWidget(group);
            probeFields.put("playback_group", group);
        });
        cell(1, (x, y, w) -> {
            Button recheck = addProbe("recheck", FlatButton.create(x, y, w,
                    Component.translatable("screen.velrivo.components_recheck"),
                    ClientMediaBootstrap::recheck));
            recheck.setTooltip(Tooltip.create(Component.translatable("screen.velrivo.tooltip.recheck")));
        });
        // Spans two columns and shows a ready, failed or waiting marker for each of three media
        // tools.
        cell(2, (x, y, w) -> text(x + 2, y + 6, w - 2, this::componentsText, MUTED_TEXT));
    }

    private <T extends AbstractWidget> T addProbe(String id, T widget) {
        // Adds the widget to the screen and records it under id. A later widget with the same id
        // replaces the entry.
        addRenderableWidget(widget);
        probeWidgets.put(id, widget);
        return widget;
    }

    private void text(int x, int y, int width, Supplier<String> supplier, int color) {
        // Only records the text. render draws it each frame, clipped to width.
        liveTexts.add(new LiveText(x, y, width, supplier, color));
    }

    private LabeledSlider slider(int x, int y, int width, String key, double minimum, double maximum,
            double initial, DoubleConsumer changed, DoubleFunction<Component> formatter, String tooltipKey) {
        // Every slider change writes the draft, restarts the debounce and refreshes cycle labels
        // that may depend on other values.
        LabeledSlider slider = addRenderableWidget(new LabeledSlider(x, y, width,
                Component.translatable(key), minimum, maximum, initial, value -> {
                    changed.accept(value);
                    markDirty();
                    refreshLabels();
                }, formatter));
        if (tooltipKey != null) {
            slider.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
        }
        return slider;
    }

    private Button cycleButton(int x, int y, int width, Supplier<Component> label,
            Runnable action, String tooltipKey) {
        // The label supplier is evaluated once for the initial text and again by labelRefreshers
        // after every change.
        Button[] holder = new Button[1];
        holder[0] = addRenderableWidget(FlatButton.create(x, y, width, label.get(), () -> {
            action.run();
            markDirty();
            refreshLabels();
        }));
        labelRefreshers.add(() -> holder[0].setMessage(label.get()));
        if (tooltipKey != null) {
            holder[0].setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
        }
        return holder[0];
    }

    private Button toggle(int x, int y, int width, String key, BooleanSupplier getter,
            Consumer<Boolean> setter, String tooltipKey) {
        // Built on cycleButton: the label key gets an on or off argument, and a press stores the
        // inverse of the getter.
        return cycleButton(x, y, width, () -> Component.translatable(key,
                        Component.translatable(getter.getAsBoolean()
                                ? "screen.velrivo.on" : "screen.velrivo.off")),
                () -> setter.accept(!getter.getAsBoolean()), tooltipKey);
    }

    private <E extends Enum<E>> Button cycle(int x, int y, int width, String key, String family,
            E[] values, Supplier<E> getter, Consumer<E> setter, String tooltipKey) {
        // The next value is values[(ordinal + 1) % length], so the array is indexed by the
        // constant's ordinal. With values() that is the next constant, wrapping from the last to
        // the first.
        return cycleButton(x, y, width, () -> Component.translatable(key,
                        enumLabel(family, getter.get())),
                () -> setter.accept(values[(getter.get().ordinal() + 1) % values.length]),
                tooltipKey);
    }

    private void refreshLabels() {
        for (Runnable refresher : labelRefreshers) {
            refresher.run();
        }
    }

    private void addStepper(int x, int y, int width, boolean isWidth, float step, boolean advancedStep) {
        Component label = Component.translatable(isWidth
                ? "screen.velrivo.width" : "screen.velrivo.height");
        // The label column fits the wider of the width and height labels, capped at a third, so
        // both steppers line up.
        int labelWidth = Math.min(width / 3,
                Math.max(font.width(Component.translatable("screen.velrivo.width")),
                        font.width(Component.translatable("screen.velrivo.height"))) + 6);
        text(x + 1, y + 6, labelWidth, label::getString, TEXT);
        String id = isWidth ? "width" : "height";
        // The minus and plus buttons sit at the two ends. The tooltips show the step formatted
        // like the field.
        Button minus = addProbe(id + "_minus", FlatButton.create(x + labelWidth, y, 20,
                Component.translatable("screen.velrivo.minus"), () -> stepSize(isWidth, -1, step)));
        Button plus = addProbe(id + "_plus", FlatButton.create(x + width - 20, y, 20,
                Component.translatable("screen.velrivo.plus"), () -> stepSize(isWidth, 1, step)));
        minus.setTooltip(Tooltip.create(
                Component.translatable("screen.velrivo.tooltip.size_minus", formatBlocks(step))));
        plus.setTooltip(Tooltip.create(
                Component.translatable("screen.velrivo.tooltip.size_plus", formatBlocks(step))));

        // The field sits between the buttons with 2-pixel gaps: start at label plus 22, width
        // minus label minus 44.
        CommitBox field = new CommitBox(font, x + labelWidth + 22, y,
                width - labelWidth - 44, 20, label);
        field.setMaxLength(12);
        field.setValue(formatBlocks(isWidth ? draft.width() : draft.height()));
        // Clears the flag that setValue just set, so focusing and leaving the field without typing
        // does not commit.
        field.edited = false;
        field.commit = () -> commitSize(isWidth, field);
        field.setTooltip(Tooltip.create(Component.translatable("screen.velrivo.tooltip.size_field")));
        addRenderableWidget(field);
        probeFields.put(id, field);
        if (isWidth) {
            widthField = field;
        } else {
            heightField = field;
        }
    }

    private void stepSize(boolean isWidth, int direction, float step) {
        float current = isWidth ? draft.width() : draft.height();
        // Rounding to thousandths keeps repeated float steps such as 0.1 from drifting off clean
        // values.
        float next = Math.round((current + direction * step) * 1000.0F) / 1000.0F;
        applySize(isWidth, next);
    }

    private void commitSize(boolean isWidth, CommitBox field) {
        // An empty result means the text was rejected. Then the error is shown and both fields are
        // rewritten from the draft.
        OptionalDouble parsed = PrecisePositionInput.parse(field.getValue(), 1_000_000.0);
        if (parsed.isPresent()) {
            validationMessage = null;
            applySize(isWidth, (float) parsed.getAsDouble());
        } else {
            validationMessage = Component.translatable("screen.velrivo.invalid_size");
            refreshSizeFields();
        }
    }

    private void applySize(boolean isWidth, float value) {
        if (isWidth) {
            // The draft setters apply the client limits, so the stored size may differ from the
            // one requested. refreshSizeFields then displays the stored value.
            draft.setWidth(value, clientLimits);
        } else {
            draft.setHeight(value, clientLimits);
        }
        markDirty();
        refreshSizeFields();
    }

    private void refreshSizeFields() {
        // Writes under programmatic so the responder does not mark the fields edited, and clears
        // edited in case it was set. The finally block resets the flag even if a write throws.
        programmatic = true;
        try {
            if (widthField != null) {
                widthField.setValue(formatBlocks(draft.width()));
                widthField.edited = false;
            }
            if (heightField != null) {
                heightField.setValue(formatBlocks(draft.height()));
                heightField.edited = false;
            }
        } finally {
            programmatic = false;
        }
    }

    private void fitToMedia() {
        // Does nothing when media dimensions are unknown. Otherwise it resizes the panel to the
        // media aspect within the limits.
        mediaAspectRatio().ifPresent(value -> {
            draft.fitAspectRatio((float) value, clientLimits);
            markDirty();
            refreshSizeFields();
        });
    }

    private void offsetRow(int x, int y, int width, String labelKey, String id,
            String tooltipKey, double initial, DoubleConsumer changed) {
        // The field is two fifths of the row, kept to 46 through 60 pixels. A 130-wide cell gives
        // a 52-pixel field and a 75-pixel slider.
        int fieldWidth = Math.max(46, Math.min(60, width * 2 / 5));
        int sliderWidth = width - fieldWidth - 3;
        Tooltip tooltip = Tooltip.create(Component.translatable(tooltipKey));
        CommitBox field = new CommitBox(font, x + sliderWidth + 3, y, fieldWidth, 20,
                Component.translatable(labelKey));
        field.setMaxLength(24);
        field.setValue(PrecisePositionInput.format(initial));
        field.edited = false;
        // The slider spans plus or minus maximumDisplayOffset. Each move writes the draft and
        // mirrors the value into the field under programmatic, so the field is not treated as
        // edited.
        LabeledSlider slider = addRenderableWidget(new LabeledSlider(x, y, sliderWidth,
                Component.translatable(labelKey), -clientLimits.maximumDisplayOffset(),
                clientLimits.maximumDisplayOffset(), initial, value -> {
                    changed.accept(value);
                    programmatic = true;
                    try {
                        field.setValue(PrecisePositionInput.format(value));
                    } finally {
                        programmatic = false;
                    }
                    field.edited = false;
                    markDirty();
                }, value -> Component.literal(String.format(Locale.ROOT, "%.2f", value))));
        slider.setTooltip(tooltip);
        field.setTooltip(tooltip);
        field.commit = () -> {
            // Typed offsets are parsed against the same maximum. A valid value updates the draft
            // and moves the slider to match.
            OptionalDouble parsed = PrecisePositionInput.parse(
                    field.getValue(), clientLimits.maximumDisplayOffset());
            if (parsed.isPresent()) {
                validationMessage = null;
                changed.accept(parsed.getAsDouble());
                slider.setActualValue(parsed.getAsDouble());
                markDirty();
            } else {
                validationMessage = Component.translatable("screen.velrivo.invalid_position");
                programmatic = true;
                try {
                    // Invalid input restores the offset the slider and draft hold now.
                    field.setValue(PrecisePositionInput.format(slider.actualValue()));
                } finally {
                    programmatic = false;
                }
            }
        };
        addRenderableWidget(field);
        probeWidgets.put(id + "_slider", slider);
        probeFields.put(id, field);
    }

    private void markDirty() {
        // Read-only players schedule nothing. Otherwise each call pushes the deadline 150 ms past
        // the latest edit.
        if (readOnly()) {
            return;
        }
        dueNanos = System.nanoTime() + DEBOUNCE_NANOS;
    }

    private void flushPending(boolean force) {
        // Read-only drops all pending work, so nothing accumulates for later.
        if (readOnly()) {
            dueNanos = 0L;
            volumeDirty = false;
            return;
        }
        long now = System.nanoTime();
        // Volume goes out when forced, or when due with the mouse released. It is checked first
        // and uses the same deadline as the configuration.
        if (volumeDirty && (force || dueNanos != 0L && now >= dueNanos && !mouseHeld)) {
            volumeDirty = false;
            send(DisplayAction.SET_VOLUME, Float.toString(draft.volume()));
            lastSendNanos = now;
        }
        // Configuration is sent when forced, or when due and no drag is in progress. Clearing
        // dueNanos first makes each deadline produce a single send.
        if (dueNanos != 0L && (force || now >= dueNanos && !mouseHeld)) {
            dueNanos = 0L;
            if (draft == null) {
                return;
            }
            MediaDisplayBlockEntity display = display();
            // A three-way merge against the latest server data keeps remote changes made since
            // baseline alongside local ones. Without a display the draft is sent unchanged.
            DisplaySettingsDraft outgoing = display != null && baseline != null
                    ? DisplaySettingsDraft.merge(DisplaySettingsDraft.from(display.data()), baseline, draft)
                    : draft;
            VelriVoNetwork.sendDisplayConfiguration(
                    new DisplayConfigurationPacket(menu.displayPosition(), outgoing));
            // What was sent becomes the new merge base.
            baseline = outgoing.copy();
            lastSendNanos = now;
            // If concurrent remote changes were merged in, the draft takes that result too. The
            // widgets are rebuilt from it here unless forced: a mode switch rebuilds them itself and
            // a closing screen needs none.
            if (!outgoing.save().equals(draft.save())) {
                draft = outgoing;
                if (!force) {
                    rebuildWidgets(null);
                }
            }
        }
    }

    private void syncFromServer(MediaDisplayBlockEntity display) {
        // Merging is skipped while the draft is missing, a drag is in progress, a send happened
        // within 700 ms, or a text field has focus, since a rebuild would disturb that input.
        if (draft == null || baseline == null || mouseHeld
                || System.nanoTime() - lastSendNanos < SYNC_QUIET_NANOS
                || getFocused() instanceof EditBox focused && focused.isFocused()) {
            return;
        }
        DisplaySettingsDraft authoritative = DisplaySettingsDraft.from(display.data());
        // The server's changes since the baseline are applied over the local ones. The baseline
        // then moves to the server state.
        DisplaySettingsDraft merged = DisplaySettingsDraft.merge(authoritative, baseline, draft);
        baseline = authoritative.copy();
        // Compares the saved forms. The widgets are rebuilt only when the merge actually changed
        // something.
        if (!merged.save().equals(draft.save())) {
            draft = merged;
            rebuildWidgets(null);
        }
    }

    private void toggleMode() {
        // Pending edits are forced out first, so nothing is lost. force also stops flushPending
        // from rebuilding, since the rebuild below follows anyway.
        flushPending(true);
        advanced = !advanced;
        scrollRow = 0;
        try {
            VelriVoClientConfig.ADVANCED_SCREEN.set(advanced);
            VelriVoClientConfig.ADVANCED_SCREEN.save();
        } catch (RuntimeException ignored) {
            // Config persistence is best-effort.
        }
        rebuildWidgets(null);
    }

    private static boolean readAdvancedPreference() {
        // Any runtime failure while reading the config, such as a config that is not loaded,
        // yields simple mode.
        try {
            return VelriVoClientConfig.ADVANCED_SCREEN.get();
        } catch (RuntimeException notLoaded) {
            return false;
        }
    }

    public boolean probeReadOnly() {
        AbstractWidget url = probeWidgets.get("url");
        // True only when the player lacks edit rights and the URL field has in fact been disabled
        // by applyReadOnly.
        return readOnly() && url != null && !url.active;
    }

    public boolean probePress(String id) {
        AbstractWidget widget = probeWidgets.get(id);
        // Inactive tabs count as success without being pressed. Other inactive buttons return
        // false. Checkboxes are pressed whether or not they are active.
        if (widget instanceof Button button && (button.active || id.startsWith("tab_"))) {
            if (button.active) {
                button.onPress();
            }
            return true;
        }
        if (widget instanceof Checkbox checkbox) {
            checkbox.onPress();
            return true;
        }
        return false;
    }

    public boolean probeType(String id, String value) {
        CommitBox field = probeFields.get(id);
        if (field == null) {
            return false;
        }
        // setValue fires the responder with programmatic unset, which marks the field edited, so
        // commitNow then runs its commit.
        field.setValue(value);
        field.commitNow();
        return true;
    }

    public String probeFieldValue(String id) {
        CommitBox field = probeFields.get(id);
        // Null for an unknown id.
        return field == null ? null : field.getValue();
    }

    public boolean probeAdvanced() {
        return advanced;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Draws the panel, its top accent strip and the divider under the title row.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, PANEL);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 3, ACCENT);
        graphics.fill(leftPos + 6, topPos + 28, leftPos + imageWidth - 6, topPos + 29, 0xFF30414A);
        if (advanced) {
            // In advanced mode, a backdrop covers the grid area, 2 pixels beyond contentTop and
            // contentBottom.
            graphics.fill(leftPos + 6, contentTop - 2, leftPos + imageWidth - 6,
                    contentBottom + 2, 0x66101820);
            if (totalRows > visibleRows) {
                int trackTop = contentTop;
                int trackHeight = contentBottom - contentTop;
                // The bar height is proportional to the visible share, at least 12 pixels. Its
                // offset scales with scrollRow. With a 184-pixel track, 8 of 12 rows give a
                // 122-pixel bar that moves 62 pixels over 4 scroll steps.
                int barHeight = Math.max(12, trackHeight * visibleRows / totalRows);
                int barY = trackTop + (trackHeight - barHeight) * scrollRow
                        / Math.max(1, totalRows - visibleRows);
                int barX = leftPos + imageWidth - 9;
                graphics.fill(barX, trackTop, barX + 3, contentBottom, 0xFF263138);
                graphics.fill(barX, barY, barX + 3, barY + barHeight, ACCENT);
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Custom layout; inventory labels are intentionally hidden.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: merge server state, flush due edits, set control states, and only then
        // draw the widgets, so each frame shows the settled values.
        MediaDisplayBlockEntity display = display();
        if (display != null) {
            syncFromServer(display);
        }
        flushPending(false);
        updateControlState();
        super.render(graphics, mouseX, mouseY, partialTick);

        graphics.drawString(font, title, leftPos + 10, topPos + 11, TEXT, false);
        renderPreview(graphics);
        renderSourceInformation(graphics);
        // Live texts are clipped to their width, not ellipsized.
        for (LiveText live : liveTexts) {
            graphics.drawString(font, font.plainSubstrByWidth(live.supplier.get(), live.width),
                    live.x, live.y, live.color, false);
        }
        if (validationMessage != null) {
            // In advanced mode the message sits in the title row after the title. In simple mode
            // it sits at the panel bottom.
            int y = advanced ? topPos + 11 : topPos + imageHeight - 14;
            int x = advanced ? leftPos + 10 + font.width(title) + 12 : leftPos + 10;
            graphics.drawString(font, validationMessage, x, y, ERROR_TEXT, false);
        }
        if (readOnly()) {
            // The read-only notice is clipped to the panel width minus 20.
            graphics.drawString(font, font.plainSubstrByWidth(
                            Component.translatable("screen.velrivo.read_only").getString(), imageWidth - 20),
                    leftPos + 10, topPos + imageHeight - 12, ERROR_TEXT, false);
        }
        renderTooltip(graphics, mouseX, mouseY);
    }

    private void renderSourceInformation(GuiGraphics graphics) {
        MediaDisplayBlockEntity display = display();
        if (display == null) {
            return;
        }
        // Can be null when no player exists yet for this display. The title then falls back to the
        // unknown label.
        DefaultMediaPlayer player = ClientMediaRuntime.existingPlayerFor(display);

        graphics.drawString(font, Component.translatable("screen.velrivo.url"),
                sourceX, previewY + 1, MUTED_TEXT, false);
        String title = player == null || player.metadata().title().isBlank()
                ? Component.translatable("screen.velrivo.title_unknown").getString()
                : player.metadata().title();
        // Titles are cut with an ellipsis to the source column width.
        graphics.drawString(font, ellipsize(title, sourceWidth), sourceX, previewY + 36, TEXT, false);

        StatusLine status = statusLine(player, display);
        graphics.drawString(font, font.plainSubstrByWidth(status.text.getString(), sourceWidth),
                sourceX, previewY + 46, status.color, false);
    }

    private StatusLine statusLine(DefaultMediaPlayer player, MediaDisplayBlockEntity display) {
        // Status precedence: no source means idle; then bootstrap failure or player error; then
        // loading; then the image case; then the playback state name.
        if (display.data().sourceUrl().isBlank()) {
            return new StatusLine(Component.translatable("screen.velrivo.state.idle"), MUTED_TEXT);
        }
        BootstrapSnapshot bootstrap = ClientMediaBootstrap.snapshot();
        if (bootstrap.state() == BootstrapState.FAILED || player != null && player.state() == PlaybackState.ERROR) {
            return new StatusLine(Component.translatable("screen.velrivo.state.error"), ERROR_TEXT);
        }
        MediaLoadingProgress.State loading = loadingState(display, player);
        // Loading progress wins over the state name unless the player is already playing.
        if (loading.active() && (player == null || player.state() != PlaybackState.PLAYING)) {
            Component label = loading.determinate()
                    ? Component.translatable("screen.velrivo.state.loading_percent",
                            Math.round(loading.progress() * 100.0))
                    : Component.translatable("screen.velrivo.state.loading");
            return new StatusLine(label, ACCENT);
        }
        // With no player yet, the status reads as resolving.
        PlaybackState state = player == null ? PlaybackState.RESOLVING : player.state();
        // A shown image reports an image status instead of playing/paused.
        if (player != null && player.isImage()
                && (state == PlaybackState.PLAYING || state == PlaybackState.PAUSED)) {
            return new StatusLine(Component.translatable("screen.velrivo.state.image"), ACCENT);
        }
        // Any other state maps to the key screen.velrivo.state.<name in lower case>, so each
        // PlaybackState needs a matching translation.
        return new StatusLine(Component.translatable("screen.velrivo.state."
                + state.name().toLowerCase(Locale.ROOT)), state == PlaybackState.PLAYING ? ACCENT : MUTED_TEXT);
    }

    private String ellipsize(String value, int maxWidth) {
        if (font.width(value) <= maxWidth) {
            return value;
        }
        // Leaves room for the ellipsis character, so value plus ellipsis stays within maxWidth.
        return font.plainSubstrByWidth(value, maxWidth - font.width("…")) + "…";
    }

    private String effectiveQualityText() {
        MediaDisplayBlockEntity display = display();
        DefaultMediaPlayer player = display == null ? null : ClientMediaRuntime.existingPlayerFor(display);
        if (player == null) {
            return Component.translatable("screen.velrivo.effective_none").getString();
        }
        return effectiveQualityComponent(player).getString();
    }

    private String componentsText() {
        BootstrapSnapshot bootstrap = ClientMediaBootstrap.snapshot();
        // The three tool markers share one line, separated by two spaces.
        return toolText(bootstrap, ToolId.YT_DLP, "screen.velrivo.component.youtube")
                + "  " + toolText(bootstrap, ToolId.DENO, "screen.velrivo.component.javascript")
                + "  " + toolText(bootstrap, ToolId.FFMPEG, "screen.velrivo.component.decoding");
    }

    private static String toolText(BootstrapSnapshot bootstrap, ToolId id, String labelKey) {
        ToolStatus tool = bootstrap.tool(id);
        // A check mark when ready, a cross when failed, and an ellipsis for any other state.
        String marker = tool.ready() ? "✓" : tool.state() == ToolState.FAILED ? "✕" : "…";
        return Component.translatable(labelKey).getString() + " " + marker;
    }

    private void renderPreview(GuiGraphics graphics) {
        MediaDisplayBlockEntity display = display();
        if (display == null || draft == null) {
            return;
        }
        DefaultMediaPlayer player = ClientMediaRuntime.existingPlayerFor(display);
        if (player != null) {
            // Uploads the newest decoded frame before preview() checks hasVideoFrame and takes the
            // player texture.
            player.uploadNextFrame();
        }
        Preview preview = preview(display, player);

        graphics.fill(previewX - 1, previewY - 1, previewX + previewWidth + 1, previewY + previewHeight + 1, 0xFF3B5059);
        graphics.fill(previewX, previewY, previewX + previewWidth, previewY + previewHeight, PANEL_DARK);

        // The draft's width and height ratio, with both floored at 0.01 so a zero height cannot
        // divide by zero.
        float panelAspect = Math.max(0.01F, draft.width() / Math.max(0.01F, draft.height()));
        // Fits the panel inside the preview with 2-pixel margins. In a 199 × 112 box, a 3:1 panel
        // is 195 × 65. A 1:2 panel would need 390 high, so it becomes 54 × 108.
        int panelWidth = previewWidth - 4;
        int panelHeight = Math.max(1, Math.round(panelWidth / panelAspect));
        if (panelHeight > previewHeight - 4) {
            panelHeight = previewHeight - 4;
            panelWidth = Math.max(1, Math.round(panelHeight * panelAspect));
        }
        int panelX = previewX + (previewWidth - panelWidth) / 2;
        int panelY = previewY + (previewHeight - panelHeight) / 2;

        // The media's own aspect when the player knows its height, otherwise 16:9.
        float sourceAspect = player == null || player.metadata().height() <= 0
                ? 16.0F / 9.0F : (float) player.metadata().width() / player.metadata().height();
        DisplayGeometry geometry = DisplayGeometry.calculate(
                draft.aspectMode(), panelWidth, panelHeight, sourceAspect);
        int drawWidth = Math.max(1, Math.round(geometry.width()));
        int drawHeight = Math.max(1, Math.round(geometry.height()));
        // Crop is added to each side of the geometry's UV range. The clamps keep the first bound
        // at 0.49 or below and the second at 0.51 or above, so the region never collapses.
        MediaUvTransform.Bounds uv = MediaUvTransform.apply(
                clamp(geometry.u0() + draft.cropHorizontal(), 0.0F, 0.49F),
                clamp(1.0F - geometry.u1() - draft.cropHorizontal(), 0.51F, 1.0F),
                clamp(geometry.v0() + draft.cropVertical(), 0.0F, 0.49F),
                clamp(1.0F - geometry.v1() - draft.cropVertical(), 0.51F, 1.0F),
                draft.flipHorizontal(), draft.flipVertical());

        // Clips to the preview box, since a rotated panel can reach outside it.
        graphics.enableScissor(previewX, previewY, previewX + previewWidth, previewY + previewHeight);
        graphics.pose().pushPose();
        // Moves the origin to the panel centre, so the rotation turns about the centre. The blit
        // below is centred on that origin.
        graphics.pose().translate(panelX + panelWidth / 2.0F, panelY + panelHeight / 2.0F, 0.0F);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(draft.rotation()));
        // The colour multiplier cannot brighten, so brightness is capped at 1.0 here. Opacity is
        // used as alpha.
        float color = Math.min(1.0F, draft.brightness());
        graphics.setColor(color, color, color, draft.opacity());
        // Treats every texture as 1000 × 1000 in the blit, so UV fractions map straight to source
        // pixels. For example, uMin 0.25 starts at 250.
        graphics.blit(preview.texture, -drawWidth / 2, -drawHeight / 2, drawWidth, drawHeight,
                uv.uMin() * 1000.0F, uv.vMin() * 1000.0F, Math.round((uv.uMax() - uv.uMin()) * 1000.0F),
                Math.round((uv.vMax() - uv.vMin()) * 1000.0F), 1000, 1000);
        // Resets the shader colour so later drawing is not tinted or faded.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.pose().popPose();
        graphics.disableScissor();

        // A message replaces the buffering hint. The secondary line is drawn only under a primary
        // message.
        if (preview.message != null) {
            graphics.drawCenteredString(font, preview.message,
                    previewX + previewWidth / 2, previewY + previewHeight / 2 - 5, TEXT);
            if (preview.secondary != null) {
                graphics.drawCenteredString(font, preview.secondary,
                        previewX + previewWidth / 2, previewY + previewHeight / 2 + 8, MUTED_TEXT);
            }
        } else if (player != null && player.state() == PlaybackState.BUFFERING) {
            graphics.drawCenteredString(font, Component.translatable("screen.velrivo.preview.buffering"),
                    previewX + previewWidth / 2, previewY + previewHeight - 14, TEXT);
        }

        // MediaLoadingProgress.delayed decides from the display, the current state and the time
        // whether the bar is visible yet.
        MediaLoadingProgress.View loading = MediaLoadingProgress.delayed(
                display, loadingState(display, player), System.nanoTime());
        if (loading.visible()) {
            renderPreviewLoadingProgress(graphics, panelX, panelY, panelWidth, panelHeight,
                    loading.state(), System.nanoTime());
        }
        // Details show the player's last error first, and fall back to the bootstrap failure text.
        if (showTechnicalDetails) {
            if (player != null && player.lastError() != null) {
                renderTechnicalDetails(graphics, player);
            } else if (ClientMediaBootstrap.snapshot().state() == BootstrapState.FAILED) {
                renderBootstrapDetails(graphics, ClientMediaBootstrap.snapshot());
            }
        }
    }

    private void renderPreviewLoadingProgress(GuiGraphics graphics, int panelX, int panelY,
                                              int panelWidth, int panelHeight,
                                              MediaLoadingProgress.State progress, long nowNanos) {
        // The bar is 12 pixels narrower than the panel, kept to 28 through 120, and sits 8 pixels
        // above the panel bottom.
        int barWidth = Math.max(28, Math.min(120, panelWidth - 12));
        int barX = panelX + (panelWidth - barWidth) / 2;
        int barY = panelY + panelHeight - 8;
        Component label = progress.determinate()
                ? Component.translatable(progress.stage().translationKey())
                        .append(" " + Math.round(progress.progress() * 100.0) + " %")
                : Component.translatable(progress.stage().translationKey());

        graphics.enableScissor(previewX, previewY, previewX + previewWidth, previewY + previewHeight);
        graphics.fill(barX, barY, barX + barWidth, barY + 4, 0xCC172129);
        if (progress.determinate()) {
            // Determinate progress fills at least 1 pixel, so a nonzero state is never invisible.
            int filled = Math.max(1, (int) Math.floor((barWidth - 2) * progress.progress()));
            graphics.fill(barX + 1, barY + 1, barX + 1 + filled, barY + 3, ACCENT);
        } else {
            // Indeterminate mode moves a quarter-width segment, at least 8 pixels, back and forth
            // one pixel per 12 ms. With travel 80, 1.2 s gives a raw offset of 100, reflected to
            // 60.
            int segment = Math.max(8, (barWidth - 2) / 4);
            int travel = Math.max(1, barWidth - 2 - segment);
            int offset = (int) ((nowNanos / 12_000_000L) % (travel * 2L));
            if (offset > travel) {
                offset = travel * 2 - offset;
            }
            graphics.fill(barX + 1 + offset, barY + 1, barX + 1 + offset + segment, barY + 3, ACCENT);
        }
        graphics.drawCenteredString(font, label, panelX + panelWidth / 2, barY - 10, TEXT);
        graphics.disableScissor();
    }

    private void renderTechnicalDetails(GuiGraphics graphics, DefaultMediaPlayer player) {
        // Shows the error code name before the error message, wrapped to the box width.
        Component explanation = Component.literal(player.lastError().getMessage());
        Component details = Component.literal(player.lastError().code().name() + ": ").append(explanation);
        int boxX = previewX + 6;
        int boxY = previewY + 6;
        int boxWidth = previewWidth - 12;
        List<FormattedCharSequence> lines = font.split(details, boxWidth - 8);
        // Shows as many 10-pixel lines as the preview height allows, and at least one. A 112-high
        // preview shows up to 9.
        int shownLines = Math.min(lines.size(), Math.max(1, (previewHeight - 16) / 10));
        graphics.fill(boxX, boxY, boxX + boxWidth, boxY + shownLines * 10 + 6, 0xED11181E);
        for (int index = 0; index < shownLines; index++) {
            FormattedCharSequence line = lines.get(index);
            graphics.drawString(font, line, boxX + 4, boxY + 4 + index * 10, 0xFFFFB4AA, false);
        }
    }

    private void renderBootstrapDetails(GuiGraphics graphics, BootstrapSnapshot bootstrap) {
        // The bootstrap detail text is drawn with the same box layout as the player error.
        Component details = Component.literal("BOOTSTRAP_FAILED: " + bootstrap.detail());
        int boxX = previewX + 6;
        int boxY = previewY + 6;
        int boxWidth = previewWidth - 12;
        List<FormattedCharSequence> lines = font.split(details, boxWidth - 8);
        int shownLines = Math.min(lines.size(), Math.max(1, (previewHeight - 16) / 10));
        graphics.fill(boxX, boxY, boxX + boxWidth, boxY + shownLines * 10 + 6, 0xED11181E);
        for (int index = 0; index < shownLines; index++) {
            graphics.drawString(font, lines.get(index), boxX + 4, boxY + 4 + index * 10, 0xFFFFB4AA, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Marked held before the event reaches the widgets, so a drag started by this click
        // already blocks flushing and syncing.
        mouseHeld = true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean result = super.mouseReleased(mouseX, mouseY, button);
        // On release, any pending deadline becomes due at once, so the result of a drag is sent on
        // the next frame.
        mouseHeld = false;
        if (dueNanos != 0L) {
            dueNanos = System.nanoTime();
        }
        return result;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        // Only scrolls within the grid in advanced mode when rows overflow. Each notch moves one
        // row, and the event is consumed even at either end.
        if (advanced && mouseY >= contentTop - 2 && mouseY <= contentBottom + 3
                && totalRows > visibleRows) {
            int next = Math.max(0, Math.min(totalRows - visibleRows,
                    scrollRow + (delta < 0.0 ? 1 : -1)));
            if (next != scrollRow) {
                scrollRow = next;
                rebuildWidgets(null);
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, delta);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter or keypad Enter in the URL field loads the URL instead of reaching the field.
        if ((keyCode == 257 || keyCode == 335) && urlField != null && urlField.isFocused()) {
            loadUrl();
            return true;
        }
        // A focused text field receives every key except Escape and Tab, so typing cannot
        // trigger the container screen's own key bindings.
        if (getFocused() instanceof EditBox box && box.isFocused()
                && keyCode != 256 && keyCode != 258) {
            // The key goes straight to the field, and the event is consumed either way.
            box.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void updateControlState() {
        // Runs every frame. Playback buttons follow the server's stored playing state rather than
        // the local player.
        MediaDisplayBlockEntity display = display();
        if (display == null) {
            return;
        }
        boolean hasSource = !display.data().sourceUrl().isBlank();
        boolean playing = display.data().playback().playing();
        if (playPauseButton != null) {
            playPauseButton.active = hasSource;
            playPauseButton.setMessage(Component.translatable(
                    playing ? "screen.velrivo.pause" : "screen.velrivo.play"));
        }
        if (stopButton != null) {
            stopButton.active = hasSource;
        }
        DefaultMediaPlayer player = ClientMediaRuntime.existingPlayerFor(display);
        BootstrapSnapshot bootstrap = ClientMediaBootstrap.snapshot();
        boolean failed = bootstrap.state() == BootstrapState.FAILED
                || player != null && player.state() == PlaybackState.ERROR;
        if (retryButton != null) {
            // Retry appears only on a bootstrap failure or a player error.
            retryButton.visible = failed;
            retryButton.active = failed;
        }
        if (detailsButton != null) {
            // Details appear when there is anything to show: a bootstrap failure or any recorded
            // player error.
            detailsButton.visible = bootstrap.state() == BootstrapState.FAILED
                    || player != null && player.lastError() != null;
            detailsButton.active = detailsButton.visible;
        }
        if (timeline != null) {
            boolean image = player != null && player.isImage();
            // Images hide the timeline. Seeking is enabled only when the player reports a positive
            // duration.
            timeline.visible = !image;
            timeline.active = previewDuration().toMillis() > 0;
        }
        // Media can report its dimensions while the screen is open, so fit follows them here too.
        AbstractWidget fit = probeWidgets.get("fit_media");
        if (fit != null) {
            fit.active = mediaAspectRatio().isPresent();
        }
        // updateControlState sets active = hasSource every frame, so read-only has to disable the
        // transport controls and fit again here. Otherwise they would come back after applyReadOnly.
        if (readOnly()) {
            for (AbstractWidget widget : Arrays.asList(playPauseButton, stopButton, timeline, fit)) {
                if (widget != null) {
                    widget.active = false;
                }
            }
        }
    }

    private void togglePlayback() {
        MediaDisplayBlockEntity display = display();
        if (display != null) {
            // Sends pause when the server says it is playing, and play otherwise.
            send(display.data().playback().playing() ? DisplayAction.PAUSE : DisplayAction.PLAY, "");
        }
    }

    private void loadUrl() {
        // The URL is trimmed before validation and sending. An invalid one leaves the field as
        // typed and shows an error.
        String value = urlField == null ? "" : urlField.getValue().trim();
        if (!validClientSource(value)) {
            validationMessage = Component.translatable("screen.velrivo.invalid_url");
            return;
        }
        validationMessage = null;
        showTechnicalDetails = false;
        send(DisplayAction.SET_URL, value);
    }

    private void retry() {
        showTechnicalDetails = false;
        MediaDisplayBlockEntity display = display();
        DefaultMediaPlayer player = display == null ? null : ClientMediaRuntime.existingPlayerFor(display);
        // A usable bootstrap with a player and a source reloads that source locally and resumes if
        // the server says it is playing. Any other case retries the bootstrap. display is non-null
        // here whenever player is.
        if (ClientMediaBootstrap.snapshot().state() != BootstrapState.FAILED && player != null
                && !display.data().sourceUrl().isBlank()) {
            player.load(MediaSource.of(display.data().sourceUrl()));
            if (display.data().playback().playing()) {
                player.play();
            }
        } else {
            retryBootstrap();
        }
    }

    private Preview preview(MediaDisplayBlockEntity display, DefaultMediaPlayer player) {
        // Preview precedence: empty source, bootstrap failed, bootstrap not ready, no player,
        // player error, live frame, then thumbnail or loading texture.
        if (display.data().sourceUrl().isBlank()) {
            return new Preview(EMPTY_TEXTURE, Component.translatable("screen.velrivo.preview.empty"),
                    Component.translatable("screen.velrivo.preview.empty_hint"));
        }
        BootstrapSnapshot bootstrap = ClientMediaBootstrap.snapshot();
        if (bootstrap.state() == BootstrapState.FAILED) {
            return new Preview(ERROR_TEXTURE, Component.translatable("screen.velrivo.preview.bootstrap_failed"),
                    Component.translatable("screen.velrivo.error.bootstrap_network"));
        }
        if (bootstrap.state() != BootstrapState.READY) {
            return new Preview(LOADING_TEXTURE, Component.translatable("screen.velrivo.preview.preparing"),
                    bootstrapProgressText(bootstrap));
        }
        if (player == null) {
            return new Preview(LOADING_TEXTURE, Component.translatable("screen.velrivo.preview.loading"), null);
        }
        if (player.state() == PlaybackState.ERROR) {
            Component secondary = player.lastError() == null
                    ? Component.translatable("screen.velrivo.error.generic") : userError(player.lastError().code());
            return new Preview(ERROR_TEXTURE, Component.translatable("screen.velrivo.preview.error"), secondary);
        }
        // A decoded frame is shown only after the player has left the resolving and opening
        // states.
        if (player.hasVideoFrame() && player.state() != PlaybackState.RESOLVING
                && player.state() != PlaybackState.OPENING) {
            return new Preview(player.texture(), null, null);
        }
        ResourceLocation thumbnail = thumbnailTexture(player.metadata().thumbnail());
        // Paused, stopped or ended media with a thumbnail shows the bare thumbnail. In every other
        // case a loading message is drawn over it.
        boolean loadedButIdle = player.state() == PlaybackState.PAUSED
                || player.state() == PlaybackState.STOPPED || player.state() == PlaybackState.ENDED;
        return new Preview(thumbnail == null ? LOADING_TEXTURE : thumbnail,
                loadedButIdle && thumbnail != null ? null
                        : Component.translatable("screen.velrivo.preview.loading"), null);
    }

    private MediaLoadingProgress.State loadingState(MediaDisplayBlockEntity display, DefaultMediaPlayer player) {
        // No bar at all for an empty source or a player error.
        if (display.data().sourceUrl().isBlank()
                || player != null && player.state() == PlaybackState.ERROR) {
            return MediaLoadingProgress.State.none();
        }
        BootstrapSnapshot bootstrap = ClientMediaBootstrap.snapshot();
        if (bootstrap.state() != BootstrapState.READY) {
            // While the bootstrap is not ready, the first tool that is not ready supplies the byte
            // progress. If all tools are ready, the bar is indeterminate.
            for (ToolId id : ToolId.values()) {
                ToolStatus tool = bootstrap.tool(id);
                if (!tool.ready()) {
                    return MediaLoadingProgress.preparing(tool.downloadedBytes(), tool.totalBytes());
                }
            }
            return MediaLoadingProgress.preparing();
        }
        if (player == null) {
            return MediaLoadingProgress.preparing();
        }
        // With a player, progress comes from its state, buffering reason, metadata and statistics.
        return MediaLoadingProgress.calculate(player.state(), player.bufferingReason(),
                player.metadata(), player.statistics());
    }

    private Component effectiveQualityComponent(DefaultMediaPlayer player) {
        Component requested = enumLabel("quality", player.requestedQuality());
        String effective;
        // A known height wins over the quality enum. A height of 720 at 29.97 fps becomes 720p30,
        // and with no frame rate just 720p.
        if (player.metadata().height() > 0) {
            effective = player.metadata().height() + "p";
            if (player.metadata().framesPerSecond() > 0.0) {
                effective += Math.round(player.metadata().framesPerSecond());
            }
        } else {
            effective = enumLabel("quality", player.effectiveQuality()).getString();
        }
        return Component.translatable("screen.velrivo.effective_quality", requested, effective);
    }

    private OptionalDouble mediaAspectRatio() {
        MediaDisplayBlockEntity display = display();
        DefaultMediaPlayer player = display == null ? null : ClientMediaRuntime.existingPlayerFor(display);
        // Both dimensions must be positive. For example, 1920 × 1080 gives about 1.778.
        if (player != null && player.metadata().width() > 0 && player.metadata().height() > 0) {
            return OptionalDouble.of((double) player.metadata().width() / player.metadata().height());
        }
        return OptionalDouble.empty();
    }

    private void retryBootstrap() {
        showTechnicalDetails = false;
        // When the retry completes, work moves back onto the client thread through
        // minecraft.execute. The display is then looked up again and its source reloaded, resuming
        // play if the server says it is playing.
        ClientMediaBootstrap.retry().thenRun(() -> minecraft.execute(() -> {
            MediaDisplayBlockEntity display = display();
            if (display != null && !display.data().sourceUrl().isBlank()) {
                DefaultMediaPlayer player = ClientMediaRuntime.existingPlayerFor(display);
                if (player != null) {
                    player.load(MediaSource.of(display.data().sourceUrl()));
                    if (display.data().playback().playing()) {
                        player.play();
                    }
                }
            }
        }));
    }

    private static Component bootstrapProgressText(BootstrapSnapshot bootstrap) {
        // Reports the first tool that is not ready: downloaded and total bytes when both are
        // known, otherwise its state name in lower case.
        for (ToolId id : ToolId.values()) {
            ToolStatus tool = bootstrap.tool(id);
            if (!tool.ready()) {
                if (tool.totalBytes() > 0L && tool.downloadedBytes() > 0L) {
                    return Component.literal(id.executableName() + " "
                            + humanBytes(tool.downloadedBytes()) + " / " + humanBytes(tool.totalBytes()));
                }
                return Component.literal(id.executableName() + " " + tool.state().name().toLowerCase(Locale.ROOT));
            }
        }
        return Component.translatable("screen.velrivo.preview.preparing");
    }

    private static Component userError(MediaErrorCode code) {
        // Codes with no specific message fall to the generic text, and the five bootstrap and tool
        // codes share one message.
        return switch (code) {
            case LOGIN_REQUIRED -> Component.translatable("screen.velrivo.error.login_required");
            case VIDEO_UNAVAILABLE -> Component.translatable("screen.velrivo.error.video_unavailable");
            case RATE_LIMITED -> Component.translatable("display.velrivo.rate_limited");
            case RESOLVE_TIMEOUT -> Component.translatable("display.velrivo.timeout");
            case BOOTSTRAP_FAILED, BOOTSTRAP_NETWORK_ERROR, TOOL_DOWNLOAD_FAILED,
                    TOOL_INTEGRITY_FAILED, TOOL_INSTALL_FAILED ->
                    Component.translatable("screen.velrivo.error.bootstrap_network");
            default -> Component.translatable("screen.velrivo.error.generic");
        };
    }

    private static String humanBytes(long bytes) {
        // Divides by 1,048,576, so 5,242,880 bytes reads as 5.0 MB.
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0);
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath(
                "velrivo", "textures/gui/" + name + ".png");
    }

    private ResourceLocation thumbnailTexture(URI uri) {
        // Only http and https thumbnails are loaded. Anything else falls back to the loading
        // texture.
        if (uri == null || minecraft == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            return null;
        }
        // The same URI reuses the registered texture. A different URI releases the old one first,
        // so at most one thumbnail is held.
        if (uri.equals(thumbnailUri) && thumbnailLocation != null) {
            return thumbnailLocation;
        }
        releaseThumbnail();
        // A name-based UUID of the URI with dashes removed. The same URI always maps to the same
        // cache file and texture location.
        String id = UUID.nameUUIDFromBytes(uri.toString().getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        thumbnailUri = uri;
        thumbnailLocation = ResourceLocation.fromNamespaceAndPath("velrivo", "thumbnail/" + id);
        File cacheFile = ClientMediaBootstrap.paths().cacheDirectory()
                .resolve("thumbnails").resolve(id + ".png").toFile();
        // HttpTexture shows LOADING_TEXTURE until the image is available from the cache file or
        // download.
        minecraft.getTextureManager().register(thumbnailLocation,
                new HttpTexture(cacheFile, uri.toString(), LOADING_TEXTURE, false, null));
        return thumbnailLocation;
    }

    private void releaseThumbnail() {
        if (minecraft != null && thumbnailLocation != null) {
            minecraft.getTextureManager().release(thumbnailLocation);
        }
        thumbnailUri = null;
        thumbnailLocation = null;
    }

    private Duration previewPosition() {
        MediaDisplayBlockEntity display = display();
        DefaultMediaPlayer player = display == null ? null : ClientMediaRuntime.existingPlayerFor(display);
        // Zero when no player exists, which keeps the timeline inactive.
        return player == null ? Duration.ZERO : player.position();
    }

    private Duration previewDuration() {
        MediaDisplayBlockEntity display = display();
        DefaultMediaPlayer player = display == null ? null : ClientMediaRuntime.existingPlayerFor(display);
        return player == null ? Duration.ZERO : player.duration();
    }

    private void send(DisplayAction action, String payload) {
        // Read-only players send no actions at all, whichever control triggered them.
        if (readOnly()) {
            return;
        }
        VelriVoNetwork.sendDisplayAction(new DisplayActionPacket(menu.displayPosition(), action, payload));
    }

    private MediaDisplayBlockEntity display() {
        // Null until both the client and its player exist. Callers treat null as no display.
        return minecraft == null || minecraft.player == null
                ? null : menu.display(minecraft.player.getInventory());
    }

    private static boolean validClientSource(String value) {
        // A source must be absolute http or https with a non-blank host. Relative text has no
        // scheme and fails. Text URI.create rejects, such as text containing spaces, also fails.
        if (value.isBlank()) {
            return false;
        }
        try {
            URI uri = URI.create(value);
            String scheme = uri.getScheme();
            if (scheme == null) {
                return false;
            }
            return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    && uri.getHost() != null && !uri.getHost().isBlank();
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    private static Component enumLabel(String family, Enum<?> value) {
        // Builds keys such as screen.velrivo.redstone.power_to_play from the family and the
        // lower-case constant name.
        return Component.translatable("screen.velrivo." + family + "."
                + value.name().toLowerCase(Locale.ROOT));
    }

    private static Component percent(double value) {
        // Rounds to whole percent, so 0.456 shows as 46 %.
        return Component.literal(Math.round(value * 100.0) + " %");
    }

    private static Component blocks(double value) {
        return Component.translatable("screen.velrivo.blocks", Math.round(value));
    }

    private static String formatBlocks(double value) {
        // Rounds to two decimals half up and drops trailing zeros, so 2.0 shows as 2 and 1.25
        // stays 1.25.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    @Override
    public void onClose() {
        // Commits text still in a focused field, then forces the pending send before the screen
        // closes.
        if (getFocused() instanceof CommitBox focused) {
            focused.commitNow();
        }
        flushPending(true);
        super.onClose();
    }

    @Override
    public void removed() {
        // Flushes again when the screen is removed. If onClose already flushed, nothing is
        // pending. The thumbnail texture is released here.
        flushPending(true);
        releaseThumbnail();
        super.removed();
    }

    /** Text field that runs its commit action once edited text is confirmed with Enter or by losing focus. */
    private final class CommitBox extends EditBox {
        /**
         * A no-op until the creator assigns the real commit action.
         */
        private Runnable commit = () -> {
        };
        /**
         * True once the user has changed the text since the last commit or programmatic write.
         * commitNow runs the action only then.
         */
        private boolean edited;

        private CommitBox(Font fontToUse, int x, int y, int w, int h, Component label) {
            super(fontToUse, x, y, w, h, label);
            // Every text change marks the field edited unless the screen is writing it under
            // programmatic.
            setResponder(value -> {
                if (!programmatic) {
                    edited = true;
                }
            });
        }

        private void commitNow() {
            // Clears the flag before running, so a commit that writes the field again does not
            // repeat itself.
            if (edited) {
                edited = false;
                commit.run();
            }
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            // Enter or keypad Enter commits and is consumed, so it does not reach the default key
            // handling.
            if (isFocused() && (keyCode == 257 || keyCode == 335)) {
                commitNow();
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        @Override
        public void setFocused(boolean focused) {
            boolean wasFocused = isFocused();
            super.setFocused(focused);
            // Losing focus commits pending text, except during rebuilds, where rebuildWidgets has
            // already committed.
            if (wasFocused && !focused && !rebuilding) {
                commitNow();
            }
        }
    }

    @FunctionalInterface
    private interface CellFactory {
        /**
         * Creates a grid cell's widgets at the position and width chosen by placeCells.
         */
        void add(int x, int y, int width);
    }

    private record Cell(int span, CellFactory factory) {
    }

    private record LiveText(int x, int y, int width, Supplier<String> supplier, int color) {
    }

    private record StatusLine(Component text, int color) {
    }

    /**
     * A null message means the texture is drawn with no text over it.
     */
    private record Preview(ResourceLocation texture, Component message, Component secondary) {
    }

    /**
     * Declaration order is the tab order. buildAdvanced positions each tab by its ordinal, and id
     * forms the tab_ probe name.
     */
    private enum Section {
        IMAGE("image", "screen.velrivo.section.image"),
        SIZE("size", "screen.velrivo.section.size"),
        AUDIO("audio", "screen.velrivo.section.audio"),
        PLAYBACK("playback", "screen.velrivo.section.playback"),
        ADVANCED("advanced", "screen.velrivo.section.advanced");

        private final String id;
        private final String translationKey;

        Section(String id, String translationKey) {
            this.id = id;
            this.translationKey = translationKey;
        }
    }
}
