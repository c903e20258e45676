/*
 * Shows a client menu panel with three tabs. FIND sends a typed prompt to the server as a
 * create-world request, WORLDS pages through catalog entries with select and inline rename
 * buttons, and MAIN_WORLD pages through dimension targets to select. m_7856_ builds the widgets
 * from the fields tab, page, renamingId, draftPrompt and requestPending, so most actions set those
 * fields and then call m_232761_. Only one create request is pending at a time: submitPrompt tags
 * it with an id, handleServerStatus accepts only the reply with that id, and a timeout in m_86600_
 * or a call to m_7379_ sends a cancel for it. updateCatalog replaces the lists and the selection
 * from outside, while select and rename only send messages through ModNetworking.
 */
package dev.bratavik.client.screen;

import dev.bratavik.network.ModNetworking;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class DimensionPromptScreen extends Screen {
    private static final int MAX_PROMPT_LENGTH = 256;
    private static final int PANEL_PADDING = 14;
    private static final int FIELD_HEIGHT = 20;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROW_HEIGHT = 32;
    private static final int MAX_ROWS_PER_PAGE = 5;
    /**
     * 20 * 350 = 7000 calls of m_86600_ while a request is pending before it is cancelled as timed
     * out.
     */
    private static final int REQUEST_TIMEOUT_TICKS = 20 * 350;
    /**
     * Static, so the counter is shared by every instance of this screen, and a late reply to an
     * earlier screen's request carries an id that a newer screen's pendingRequestId will not hold.
     */
    private static int nextRequestId = 1;

    /**
     * id is what select and rename send to the server, and name is the text shown in the row and
     * in the header.
     */
    public record CatalogEntry(String id, String name) {}

    /**
     * targetId is sent on select and compared with selectedId, and dimensionId is only used to
     * build the display name.
     */
    public record MainWorldEntry(String targetId, ResourceLocation dimensionId) {}

    private enum Tab {
        FIND,
        WORLDS,
        MAIN_WORLD
    }

    /**
     * Immutable copies that are replaced as a whole by updateCatalog and never edited in place.
     */
    private List<CatalogEntry> entries;
    private List<MainWorldEntry> mainWorlds;
    /**
     * Never null, because both the constructor and updateCatalog turn null into an empty string,
     * so the equals checks against it cannot throw.
     */
    private String selectedId;
    private Tab tab = Tab.FIND;
    /**
     * Holds the prompt text between layouts, because promptField is created anew each time
     * initFindTab runs.
     */
    private String draftPrompt = "";
    private EditBox promptField;
    private Button findButton;
    private EditBox renameField;
    /**
     * Id of the one catalog row that currently shows the rename field instead of its buttons, or
     * null when no rename is open.
     */
    private String renamingId;
    private Component status = Component.m_237115_("screen.bratavik.prompt.status.ready");
    private boolean requestPending;
    private int requestTicks;
    /**
     * Stays at -1 whenever requestPending is false, and is set back to -1 by both
     * handleServerStatus and cancelPendingRequest.
     */
    private int pendingRequestId = -1;
    /**
     * Zero-based, and shared by both list tabs. changeTab resets it to 0.
     */
    private int page;
    private int rowsPerPage = MAX_ROWS_PER_PAGE;

    private int panelLeft;
    private int panelRight;
    private int panelTop;
    private int panelBottom;
    private int contentTop;
    private int listTop;

    public DimensionPromptScreen(String selectedId, List<CatalogEntry> entries, List<MainWorldEntry> mainWorlds) {
        super(Component.m_237115_("screen.bratavik.prompt.menu"));
        this.selectedId = selectedId == null ? "" : selectedId;
        this.entries = List.copyOf(entries);
        this.mainWorlds = List.copyOf(mainWorlds);
    }

    @Override
    protected void m_7856_() {
        int panelWidth = Math.min(620, this.f_96543_ - 16);
        // The height is held between 230 and 310, so availableHeight in the list tabs (panelHeight
        // - 114) always falls between 116 and 196.
        int panelHeight = Math.min(310, Math.max(230, this.f_96544_ - 24));
        this.panelLeft = (this.f_96543_ - panelWidth) / 2;
        this.panelRight = this.panelLeft + panelWidth;
        this.panelTop = (this.f_96544_ - panelHeight) / 2;
        this.panelBottom = this.panelTop + panelHeight;
        this.contentTop = this.panelTop + 66;

        // Three tabs plus two 4-pixel gaps share the inner width. For a 620-wide panel, (620 - 28
        // - 8) / 3 = 194, which is then capped at 150.
        int tabWidth = Math.min(150, (panelWidth - PANEL_PADDING * 2 - 8) / 3);
        Button findTab = Button.m_253074_(Component.m_237115_("screen.bratavik.prompt.tab.find"), button -> changeTab(Tab.FIND))
                .m_252987_(this.panelLeft + PANEL_PADDING, this.panelTop + 34, tabWidth, BUTTON_HEIGHT)
                .m_253136_();
        // The button of the tab already shown gets f_93623_ false and the other two get true, the
        // same flag the code clears on the Find button while a request is pending.
        findTab.f_93623_ = this.tab != Tab.FIND;
        m_142416_(findTab);
        Button worldsTab = Button.m_253074_(Component.m_237115_("screen.bratavik.prompt.tab.worlds"), button -> changeTab(Tab.WORLDS))
                .m_252987_(this.panelLeft + PANEL_PADDING + tabWidth + 4, this.panelTop + 34, tabWidth, BUTTON_HEIGHT)
                .m_253136_();
        worldsTab.f_93623_ = this.tab != Tab.WORLDS;
        m_142416_(worldsTab);
        Button mainWorldTab = Button.m_253074_(Component.m_237115_("screen.bratavik.prompt.tab.main_world"), button -> changeTab(Tab.MAIN_WORLD))
                .m_252987_(this.panelLeft + PANEL_PADDING + (tabWidth + 4) * 2, this.panelTop + 34, tabWidth, BUTTON_HEIGHT)
                .m_253136_();
        mainWorldTab.f_93623_ = this.tab != Tab.MAIN_WORLD;
        m_142416_(mainWorldTab);

        // Only the current tab's widgets are added, so each tab change needs a new layout pass.
        if (this.tab == Tab.FIND) {
            initFindTab();
        } else if (this.tab == Tab.WORLDS) {
            initWorldsTab();
        } else {
            initMainWorldTab();
        }
    }

    private void initFindTab() {
        int fieldY = this.contentTop + 24;
        int contentWidth = this.panelRight - this.panelLeft - PANEL_PADDING * 2;
        this.promptField = new EditBox(this.f_96547_, this.panelLeft + PANEL_PADDING, fieldY,
                contentWidth, FIELD_HEIGHT,
                Component.m_237115_("screen.bratavik.prompt.field"));
        this.promptField.m_94199_(MAX_PROMPT_LENGTH);
        this.promptField.m_257771_(Component.m_237115_("screen.bratavik.prompt.placeholder"));
        this.promptField.m_94144_(this.draftPrompt);
        // Reading requestPending here keeps the field locked when the layout is rebuilt while a
        // request is still out.
        this.promptField.m_94186_(!this.requestPending);
        // While idle, each edit updates draftPrompt, the status line and the Find button together.
        // While a request is pending, only draftPrompt follows the text.
        this.promptField.m_94151_(prompt -> {
            this.draftPrompt = prompt;
            if (!this.requestPending) {
                this.status = Component.m_237115_(prompt.isBlank()
                        ? "screen.bratavik.prompt.status.empty"
                        : "screen.bratavik.prompt.status.ready");
                this.findButton.f_93623_ = !prompt.isBlank();
            }
        });
        m_142416_(this.promptField);
        this.findButton = Button.m_253074_(Component.m_237115_("screen.bratavik.prompt.find"), button -> submitPrompt())
                .m_252987_(this.panelLeft + PANEL_PADDING, fieldY + 36, contentWidth, BUTTON_HEIGHT)
                .m_253136_();
        // The button needs both an idle state and non-blank text, the same rule that the field's
        // listener applies on each edit.
        this.findButton.f_93623_ = !this.requestPending && !this.draftPrompt.isBlank();
        m_142416_(this.findButton);
        m_264313_(this.promptField);
    }

    private void initWorldsTab() {
        int availableHeight = this.panelBottom - this.contentTop - 48;
        // Example: a panel height of 310 gives 196 / 32 = 6 rows, capped at 5. A height of 230
        // gives 116 / 32 = 3 rows.
        this.rowsPerPage = Math.max(1, Math.min(MAX_ROWS_PER_PAGE, availableHeight / ROW_HEIGHT));
        // rowsPerPage must be set before this clamp, because pageCount divides by it. If the
        // entries shrink from 11 to 4 while on page 2, pageCount becomes 1 and the page falls back
        // to 0.
        this.page = Math.max(0, Math.min(this.page, pageCount() - 1));
        this.listTop = this.contentTop + 7;

        int first = this.page * this.rowsPerPage;
        int end = Math.min(this.entries.size(), first + this.rowsPerPage);
        int rowRight = this.panelRight - PANEL_PADDING;
        for (int index = first; index < end; index++) {
            CatalogEntry entry = this.entries.get(index);
            // The +4 centres a 20-high button in the 28-high row band that renderWorldsTab draws
            // at the same index without the offset.
            int rowY = this.listTop + (index - first) * ROW_HEIGHT + 4;
            // The row being renamed gets the field and the save and cancel buttons in place of its
            // rename and select buttons.
            if (entry.id().equals(this.renamingId)) {
                initRenameRow(entry, rowY, rowRight);
                continue;
            }

            m_142416_(Button.m_253074_(Component.m_237115_("screen.bratavik.prompt.rename"),
                    button -> beginRename(entry))
                    .m_252987_(rowRight - 148, rowY, 70, BUTTON_HEIGHT)
                    .m_253136_());

            Button select = Button.m_253074_(
                            Component.m_237115_(entry.id().equals(this.selectedId)
                                    ? "screen.bratavik.prompt.selected"
                                    : "screen.bratavik.prompt.select"),
                            button -> select(entry.id()))
                    .m_252987_(rowRight - 74, rowY, 74, BUTTON_HEIGHT)
                    .m_253136_();
            // The entry that is already selected shows the selected label, and its button cannot
            // be pressed.
            select.f_93623_ = !entry.id().equals(this.selectedId);
            m_142416_(select);
        }

        int navigationY = this.panelBottom - 31;
        Button previous = Button.m_253074_(Component.m_237113_("<"), button -> changePage(-1))
                .m_252987_(this.panelLeft + PANEL_PADDING, navigationY, 24, BUTTON_HEIGHT)
                .m_253136_();
        previous.f_93623_ = this.page > 0;
        m_142416_(previous);
        Button next = Button.m_253074_(Component.m_237113_(">"), button -> changePage(1))
                .m_252987_(this.panelRight - PANEL_PADDING - 24, navigationY, 24, BUTTON_HEIGHT)
                .m_253136_();
        // Example: 11 entries at 5 rows give 3 pages, so the next button is off on page index 2.
        next.f_93623_ = this.page + 1 < pageCount();
        m_142416_(next);
    }

    private void initMainWorldTab() {
        int availableHeight = this.panelBottom - this.contentTop - 48;
        // Same sizing and clamp as the worlds tab, but pageCount now counts mainWorlds because tab
        // is MAIN_WORLD.
        this.rowsPerPage = Math.max(1, Math.min(MAX_ROWS_PER_PAGE, availableHeight / ROW_HEIGHT));
        this.page = Math.max(0, Math.min(this.page, pageCount() - 1));
        this.listTop = this.contentTop + 7;

        int first = this.page * this.rowsPerPage;
        int end = Math.min(this.mainWorlds.size(), first + this.rowsPerPage);
        int rowRight = this.panelRight - PANEL_PADDING;
        for (int index = first; index < end; index++) {
            MainWorldEntry entry = this.mainWorlds.get(index);
            int rowY = this.listTop + (index - first) * ROW_HEIGHT + 4;
            Button select = Button.m_253074_(
                            Component.m_237115_(entry.targetId().equals(this.selectedId)
                                    ? "screen.bratavik.prompt.selected"
                                    : "screen.bratavik.prompt.select"),
                            button -> select(entry.targetId()))
                    .m_252987_(rowRight - 86, rowY, 86, BUTTON_HEIGHT)
                    .m_253136_();
            select.f_93623_ = !entry.targetId().equals(this.selectedId);
            m_142416_(select);
        }

        int navigationY = this.panelBottom - 31;
        Button previous = Button.m_253074_(Component.m_237113_("<"), button -> changePage(-1))
                .m_252987_(this.panelLeft + PANEL_PADDING, navigationY, 24, BUTTON_HEIGHT)
                .m_253136_();
        previous.f_93623_ = this.page > 0;
        m_142416_(previous);
        Button next = Button.m_253074_(Component.m_237113_(">"), button -> changePage(1))
                .m_252987_(this.panelRight - PANEL_PADDING - 24, navigationY, 24, BUTTON_HEIGHT)
                .m_253136_();
        next.f_93623_ = this.page + 1 < pageCount();
        m_142416_(next);
    }

    private void initRenameRow(CatalogEntry entry, int rowY, int rowRight) {
        // Leaves 116 pixels for the two 52-wide buttons and their gaps, with a 70-pixel minimum on
        // narrow panels.
        int fieldWidth = Math.max(70, rowRight - (this.panelLeft + PANEL_PADDING) - 116);
        this.renameField = new EditBox(this.f_96547_, this.panelLeft + PANEL_PADDING + 4, rowY,
                fieldWidth, BUTTON_HEIGHT,
                Component.m_237115_("screen.bratavik.prompt.rename"));
        // Takes 32 the way the prompt field takes MAX_PROMPT_LENGTH, and starts from the entry's
        // current name.
        this.renameField.m_94199_(32);
        this.renameField.m_94144_(entry.name());
        m_142416_(this.renameField);

        m_142416_(Button.m_253074_(Component.m_237115_("screen.bratavik.prompt.save_name"),
                button -> submitRename(entry.id()))
                .m_252987_(rowRight - 108, rowY, 52, BUTTON_HEIGHT)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.bratavik.prompt.cancel_name"),
                button -> cancelRename())
                .m_252987_(rowRight - 52, rowY, 52, BUTTON_HEIGHT)
                .m_253136_());
        m_264313_(this.renameField);
    }

    private void changeTab(Tab next) {
        if (this.tab == next) {
            return;
        }
        // The draft is saved before the tab changes, so text typed on FIND survives a trip to
        // another tab and back. Off FIND the field is a stale one, which is not read.
        if (this.tab == Tab.FIND && this.promptField != null) {
            this.draftPrompt = this.promptField.m_94155_();
        }
        this.tab = next;
        // Each tab starts on its first page, and an open rename is dropped so it cannot reappear
        // when WORLDS is shown again.
        this.page = 0;
        this.renamingId = null;
        this.renameField = null;
        m_232761_();
    }

    private void changePage(int delta) {
        // The result is clamped to the valid pages, so pressing previous on page 0 gives 0 again
        // and skips the rebuild.
        int next = Math.max(0, Math.min(pageCount() - 1, this.page + delta));
        if (next != this.page) {
            this.page = next;
            // An open rename is closed so a rename row is never left on a page that is not shown.
            this.renamingId = null;
            m_232761_();
        }
    }

    private int pageCount() {
        int count = this.tab == Tab.MAIN_WORLD ? this.mainWorlds.size() : this.entries.size();
        // Ceiling division with a floor of one page. For example, 11 entries at 5 rows give (11 +
        // 4) / 5 = 3 pages, and an empty list still gives 1.
        return Math.max(1, (count + this.rowsPerPage - 1) / this.rowsPerPage);
    }

    @Override
    public void m_86600_() {
        if (this.promptField != null) {
            this.promptField.m_94120_();
        }
        if (this.renameField != null) {
            this.renameField.m_94120_();
        }
        // The pre-increment counts the calls after submitPrompt reset requestTicks to 0. The
        // 7000th call sends a cancel and shows the timeout status.
        if (this.requestPending && ++this.requestTicks >= REQUEST_TIMEOUT_TICKS) {
            cancelPendingRequest();
            this.status = Component.m_237115_("screen.bratavik.prompt.status.timeout");
            m_232761_();
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter or keypad Enter
        if (keyCode == 257 || keyCode == 335) {
            // The tab check is needed because promptField stays set after leaving FIND, and that
            // stale field must not trigger a submit.
            if (this.tab == Tab.FIND && this.promptField != null && this.promptField.m_93696_()) {
                submitPrompt();
                return true;
            }
            if (this.renameField != null && this.renameField.m_93696_()) {
                // submitRename returns without effect if renamingId is null or the field is blank.
                submitRename(this.renamingId);
                return true;
            }
        }
        // Escape cancels an open rename instead of closing the screen
        if (keyCode == 256 && this.renamingId != null) {
            cancelRename();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        if (this.tab == Tab.WORLDS || this.tab == Tab.MAIN_WORLD) {
            // A negative amount moves to the next page and any other amount moves back. changePage
            // keeps the page in range.
            changePage(amount < 0 ? 1 : -1);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, amount);
    }

    private void submitPrompt() {
        if (this.requestPending || this.promptField == null) {
            return;
        }

        // The text is trimmed, so whitespace alone counts as empty. The trimmed text is what gets
        // sent and kept as draftPrompt.
        String prompt = this.promptField.m_94155_().trim();
        if (prompt.isEmpty()) {
            this.status = Component.m_237115_("screen.bratavik.prompt.status.empty");
            this.findButton.f_93623_ = false;
            return;
        }

        // pendingRequestId is set before the request is sent, and later replies are matched
        // against it.
        this.pendingRequestId = nextRequestId++;
        ModNetworking.sendCreateWorld(this.pendingRequestId, prompt);
        this.draftPrompt = prompt;
        this.promptField.m_94186_(false);
        this.findButton.f_93623_ = false;
        this.status = Component.m_237115_("screen.bratavik.prompt.status.sent");
        this.requestPending = true;
        this.requestTicks = 0;
    }

    private void select(String targetId) {
        // Only sends the choice. selectedId and the button labels change when the server answers
        // through updateCatalog.
        ModNetworking.sendSelect(targetId);
    }

    private void beginRename(CatalogEntry entry) {
        this.renamingId = entry.id();
        m_232761_();
    }

    private void submitRename(String universeId) {
        // A blank name is ignored and the rename row stays open. A name that is not blank is
        // trimmed before it is sent.
        if (universeId == null || this.renameField == null || this.renameField.m_94155_().isBlank()) {
            return;
        }
        ModNetworking.sendRename(universeId, this.renameField.m_94155_().trim());
        this.renamingId = null;
        this.renameField = null;
        m_232761_();
    }

    private void cancelRename() {
        this.renamingId = null;
        this.renameField = null;
        m_232761_();
    }

    public void handleServerStatus(int requestId, boolean success, String translationKey) {
        // Replies with another id, or that arrive after a timeout or a cancel, are ignored, so
        // they cannot overwrite the status line.
        if (!this.requestPending || requestId != this.pendingRequestId) {
            return;
        }
        this.requestPending = false;
        this.requestTicks = 0;
        this.pendingRequestId = -1;
        this.status = Component.m_237115_(translationKey);
        // On success the draft is cleared and WORLDS is shown. Tab is set directly without
        // changeTab, so the page is not reset here and initWorldsTab clamps it. On failure the
        // screen stays on FIND with the draft kept and the field unlocked.
        if (success) {
            this.draftPrompt = "";
            this.tab = Tab.WORLDS;
        }
        m_232761_();
    }

    public void updateCatalog(String selectedId, List<CatalogEntry> entries, List<MainWorldEntry> mainWorlds) {
        this.selectedId = selectedId == null ? "" : selectedId;
        this.entries = List.copyOf(entries);
        this.mainWorlds = List.copyOf(mainWorlds);
        // The page is clamped against the new list sizes, so it does not point past the end after
        // entries are removed.
        this.page = Math.max(0, Math.min(this.page, pageCount() - 1));
        m_232761_();
    }

    @Override
    public void m_7379_() {
        // A pending request gets a sendCancel before the super call runs.
        cancelPendingRequest();
        super.m_7379_();
    }

    private void cancelPendingRequest() {
        if (!this.requestPending) {
            return;
        }
        ModNetworking.sendCancel(this.pendingRequestId);
        this.requestPending = false;
        this.requestTicks = 0;
        this.pendingRequestId = -1;
    }

    @Override
    public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
        this.m_280273_(context);
        context.m_280509_(this.panelLeft, this.panelTop, this.panelRight, this.panelBottom, 0xE6111715);
        context.m_280509_(this.panelLeft, this.panelTop, this.panelRight, this.panelTop + 2, 0xFF55E878);
        context.m_280509_(this.panelLeft, this.panelBottom - 1, this.panelRight, this.panelBottom, 0xFF1A6330);

        // The header shows the name from selectedName on every tab.
        Component selected = Component.m_237110_("screen.bratavik.prompt.dimension", selectedName());
        context.m_280653_(this.f_96547_, selected, (this.panelLeft + this.panelRight) / 2, this.panelTop + 13, 0xA7FFB5);

        switch (this.tab) {
            case FIND -> renderFindTab(context);
            case WORLDS -> renderWorldsTab(context);
            case MAIN_WORLD -> renderMainWorldTab(context);
        }
        super.m_88315_(context, mouseX, mouseY, delta);
    }

    private void renderFindTab(GuiGraphics context) {
        context.m_280430_(this.f_96547_, Component.m_237115_("screen.bratavik.prompt.field"),
                this.panelLeft + PANEL_PADDING, this.contentTop + 7, 0xD8E4DA);
        int contentWidth = this.panelRight - this.panelLeft - PANEL_PADDING * 2;
        context.m_280488_(this.f_96547_,
                this.f_96547_.m_92834_(this.status.getString(), contentWidth),
                this.panelLeft + PANEL_PADDING, this.panelBottom - 34, 0x72E38D);
        // Counts draftPrompt, which the field's listener keeps in step with typing, against the
        // 256-character limit.
        String count = this.draftPrompt.length() + "/" + MAX_PROMPT_LENGTH;
        context.m_280488_(this.f_96547_, count,
                this.panelRight - PANEL_PADDING - this.f_96547_.m_92895_(count), this.panelBottom - 19, 0x80948A);
    }

    private void renderWorldsTab(GuiGraphics context) {
        int first = this.page * this.rowsPerPage;
        int end = Math.min(this.entries.size(), first + this.rowsPerPage);
        int rowRight = this.panelRight - PANEL_PADDING;
        for (int index = first; index < end; index++) {
            CatalogEntry entry = this.entries.get(index);
            int rowY = this.listTop + (index - first) * ROW_HEIGHT;
            // The row of the selected entry gets a different fill from the others.
            int color = entry.id().equals(this.selectedId) ? 0x5042A85E : 0x3825302A;
            context.m_280509_(this.panelLeft + PANEL_PADDING, rowY, rowRight, rowY + 28, color);
            // The name is skipped on the row being renamed, because the rename field covers that
            // space.
            if (!entry.id().equals(this.renamingId)) {
                // Leaves 158 pixels for the rename (70) and select (74) buttons. Example: a
                // 620-wide panel gives 592 - 158 = 434.
                int nameWidth = Math.max(30, rowRight - (this.panelLeft + PANEL_PADDING) - 158);
                String name = this.f_96547_.m_92834_(entry.name(), nameWidth);
                context.m_280488_(this.f_96547_, name, this.panelLeft + PANEL_PADDING + 6, rowY + 10, 0xD9F2DF);
            }
        }

        // Only this tab shows an empty-list message. The main world tab draws just the page line
        // when its list is empty.
        if (this.entries.isEmpty()) {
            context.m_280653_(this.f_96547_, Component.m_237115_("screen.bratavik.prompt.no_worlds"),
                    (this.panelLeft + this.panelRight) / 2, this.contentTop + 36, 0x80948A);
        }
        String position = Component.m_237110_("screen.bratavik.prompt.page", this.page + 1, pageCount()).getString();
        context.m_280137_(this.f_96547_, position, (this.panelLeft + this.panelRight) / 2, this.panelBottom - 25, 0xA7B8AC);
    }

    private void renderMainWorldTab(GuiGraphics context) {
        int first = this.page * this.rowsPerPage;
        int end = Math.min(this.mainWorlds.size(), first + this.rowsPerPage);
        int rowRight = this.panelRight - PANEL_PADDING;
        for (int index = first; index < end; index++) {
            MainWorldEntry entry = this.mainWorlds.get(index);
            int rowY = this.listTop + (index - first) * ROW_HEIGHT;
            int color = entry.targetId().equals(this.selectedId) ? 0x5042A85E : 0x3825302A;
            context.m_280509_(this.panelLeft + PANEL_PADDING, rowY, rowRight, rowY + 28, color);
            // Leaves 96 pixels for the 86-wide select button.
            int nameWidth = Math.max(30, rowRight - (this.panelLeft + PANEL_PADDING) - 96);
            context.m_280488_(this.f_96547_,
                    this.f_96547_.m_92834_(dimensionName(entry).getString(), nameWidth),
                    this.panelLeft + PANEL_PADDING + 8, rowY + 10, 0xD9F2DF);
        }
        String position = Component.m_237110_("screen.bratavik.prompt.page", this.page + 1, pageCount()).getString();
        context.m_280137_(this.f_96547_, position, (this.panelLeft + this.panelRight) / 2, this.panelBottom - 25, 0xA7B8AC);
    }

    private Component selectedName() {
        // Main worlds are checked first, so an id found in both lists shows the dimension name.
        for (MainWorldEntry entry : this.mainWorlds) {
            if (entry.targetId().equals(this.selectedId)) {
                return dimensionName(entry);
            }
        }
        for (CatalogEntry entry : this.entries) {
            if (entry.id().equals(this.selectedId)) {
                return Component.m_237113_(entry.name());
            }
        }
        return Component.m_237115_("screen.bratavik.prompt.none");
    }

    private static Component dimensionName(MainWorldEntry entry) {
        ResourceLocation id = entry.dimensionId();
        // Example: namespace example with path deep/sky_isles gives the key
        // dimension.example.deep.sky_isles. Without a translation, the name becomes "Deep sky
        // isles [example]".
        String translationKey = "dimension." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        if (I18n.m_118936_(translationKey)) {
            return Component.m_237115_(translationKey);
        }
        // No translation: fall back to a capitalised path plus the namespace
        String readablePath = id.m_135815_().replace('/', ' ').replace('_', ' ');
        // Guards charAt(0) against an empty path.
        if (!readablePath.isEmpty()) {
            readablePath = Character.toUpperCase(readablePath.charAt(0)) + readablePath.substring(1);
        }
        return Component.m_237113_(readablePath + " [" + id.m_135827_() + "]");
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
