/*
 * Groups document operations by action category so that each of four categories (alignment, tree
 * building, genome alignment and structure alignment) acts as one combined operation. A static
 * map, filled once when the class loads, holds one CategoryOperation per category. addOperation
 * routes each operation to its category's list, which is kept sorted by main menu position. When
 * options are requested, CategoryOperation checks every sub-operation against the selected
 * documents and builds a CategoryOptions with one child page per operation, grayed out or disabled
 * where it cannot run. performOperation later reads the chosen page key back from those options
 * and delegates to that operation with its child options.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.common.f;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperOperation;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Keeps track of all {@link DocumentOperation}s that have each {@link com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions.Category}.
 */
class OperationCategoryManager {


    /**
     * Options returned by CategoryOperation.getOptions: child pages are keyed by operation unique
     * id, and the value under the operation key names the chosen page.
     */
    public static class CategoryOptions extends Options {

        CategoryOptions(String optionsName) {
            super(CategoryOperation.class, optionsName);
        }

        /**
         * Takes the chosen operation from the page chooser value, or from the first child page
         * when no chooser was added (a category with a single operation). The OperationRegistry
         * lookup is tried first and PluginUtilities is the fallback. Without a chooser there must
         * be at least one child page, or next() throws NoSuchElementException.
         */
        DocumentOperation getSelectedOperation() {
            OptionValue operationValue = (OptionValue)getValue(CategoryOperation.OPERATION_OPTION_KEY);
            String selectedOperationId;
            if(operationValue == null) {
                selectedOperationId = getChildOptions().keySet().iterator().next();
            } else {
                selectedOperationId = operationValue.getName();
            }
            DocumentOperation registered = OperationRegistry.getOperationById(selectedOperationId);
            return registered != null ? registered : PluginUtilities.getDocumentOperation(selectedOperationId);
        }

        /**
         * True unless the page that would run is a NotAvailableOptions placeholder. Without a
         * chooser the first page is checked, and options with no pages at all count as available.
         * getOptions ties this result to whether the OK button is enabled.
         */
        public boolean hasAvailableOperation() {
            Options enabledOptions;
            Option childOptionsPageChooser = getChildOptionsPageChooser();
            if (childOptionsPageChooser != null) {
                OptionValue selectedValue = (OptionValue) childOptionsPageChooser.getValue();
                String key = selectedValue.getName();
                enabledOptions = getChildOptions().get(key);
            }else {
                Map<String, Options> childOptions = getChildOptions();
                if(childOptions.isEmpty()) {
                    return true;
                }
                enabledOptions = getChildOptions().values().iterator().next();
            }
            return !(enabledOptions instanceof CategoryOperation.NotAvailableOptions);
        }

        /**
         * Adds the availability check, so the dialog cannot continue while a grayed-out operation
         * is selected.
         */
        @Override
        public boolean areValuesGoodEnoughToContinue() {
            return super.areValuesGoodEnoughToContinue() && hasAvailableOperation();
        }
    }
    /**
     * Filled in an instance initializer of an anonymous HashMap subclass, so all four category
     * operations exist once the class is initialised. Keys come from each operation's own category
     * field, and addOperation and getCategoryOperation only look here.
     */
    private static final Map<GeneiousActionOptions.Category, CategoryOperation> categoryOperations = new HashMap<GeneiousActionOptions.Category, CategoryOperation>() {
        {
            for (CategoryOperation operation: Arrays.asList(createAlignmentOperation(), createTreeBuildingOperation(),
                    createGenomeAlignmentOperation(), createStructureAlignmentOperation())) {
                put(operation.category, operation);
            }
        }
    };

    /**
     * In headless mode only a name-only action options is created; otherwise the entry gets icons
     * plus positions in the popup menu, the main toolbar and the Tools menu.
     */
    private static CategoryOperation createTreeBuildingOperation() {
        GeneiousActionOptions treeBuilderActionOptions = Geneious.isHeadless() ? new GeneiousActionOptions("Tree...") : new GeneiousActionOptions("Tree...", "Build tree from the selected sequence or alignment documents", StandardIcons.tree.getIcons(), GeneiousActionOptions.Category.TreeBuilding).setInPopupMenu(true, 0.21).setInMainToolbar(true, 0.22).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.06);
        String help = "<html>Select three or more sequence documents to build a tree.<br>Select an alignment or tree document containing 3 or more sequences to build a tree of the alignment.<br>Select a tree set document (eg. bootstraps) to calculate a consensus tree.</html>";
        return new CategoryOperation(GeneiousActionOptions.Category.TreeBuilding, treeBuilderActionOptions, help, DocumentField.TREE_BUILDER_METHOD_FIELD);
    }

    /**
     * The key stroke is only set when not headless, since Toolkit.getMenuShortcutKeyMask throws
     * HeadlessException in a headless environment. The entry itself is wrapped in the
     * align/assemble submenu below.
     */
    private static CategoryOperation createAlignmentOperation() {
        GeneiousActionOptions alignOption = new GeneiousActionOptions("Pairwise/Multiple Align...", "Align a small number of similar length sequences such as genes", IconUtilities.getIcons("homologyAlignment16.png", "homologyAlignment24.png"), GeneiousActionOptions.Category.Alignment).setInPopupMenu(true, 0.2).setInMainToolbar(false, 0.211).setToolbarName("Alignment");
        if(!Geneious.isHeadless()) {
            alignOption.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit ().getMenuShortcutKeyMask ()|InputEvent.SHIFT_MASK));
        }
        String help = "<html>Select two or more sequence documents for pairwise/multiple alignment.<br>Select an alignment or tree document to refine the alignment or re-align the sequences.<br>Select two alignment documents or an alignment and a sequence for profile alignment.</html>";
        return new CategoryOperation(GeneiousActionOptions.Category.Alignment, GeneiousActionOptions.createSubmenuActionOptions(GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS, alignOption), help, DocumentField.ALIGNMENT_METHOD_FIELD);
    }

    /**
     * The full submenu options are built first and then replaced with name-only options when
     * headless.
     */
    private static CategoryOperation createGenomeAlignmentOperation() {
        GeneiousActionOptions glp = createGenomeAlignmentOptions();
        String help = "<html>Select two or more genome sequences to align them.</html>";
        glp = Geneious.isHeadless() ? new GeneiousActionOptions("Align Whole Genomes...") : glp;
        return new CategoryOperation(GeneiousActionOptions.Category.GenomeVsGenomeAlignment, glp, help, DocumentField.ALIGNMENT_METHOD_FIELD);
    }

    /**
     * Package-visible. It wraps the genome alignment entry in the align/assemble submenu, with the
     * entry kept out of the popup menu and the main toolbar.
     */
    static GeneiousActionOptions createGenomeAlignmentOptions() {
        GeneiousActionOptions glp = new GeneiousActionOptions("Align Whole Genomes...", "Align very long sequences that may contain large rearrangements", IconUtilities.getIcons("genomeAlignment16.png", "genomeAlignment24.png"), GeneiousActionOptions.Category.GenomeVsGenomeAlignment).setInPopupMenu(false, 0.214).setInMainToolbar(false, 0.214).setToolbarName("Genome Alignment");
        glp = GeneiousActionOptions.createSubmenuActionOptions(GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS, glp);
        return glp;
    }

    /**
     * Follows the genome alignment pattern: a submenu entry normally, and a name-only entry when
     * headless.
     */
    private static CategoryOperation createStructureAlignmentOperation() {
        GeneiousActionOptions saOptions = new GeneiousActionOptions("Protein Structure Alignment...", "Align 3-dimensional protein structures ", StandardIcons.structure.getIcons(), GeneiousActionOptions.Category.StructureAlignment).setInPopupMenu(false, 0.216).setInMainToolbar(false, 0.216).setToolbarName("Structure Alignment");
        GeneiousActionOptions actionOptions = Geneious.isHeadless() ? new GeneiousActionOptions("Protein Structure Alignment...") : GeneiousActionOptions.createSubmenuActionOptions(GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS, saOptions);
        String help = "<html>Select only two protein structures to align them.</html>";
        return new CategoryOperation(GeneiousActionOptions.Category.StructureAlignment, actionOptions, help, DocumentField.ALIGNMENT_METHOD_FIELD);
    }

    /**
     * May return null if there are no operations in the requested category.
     *
     * @param category the category of interest.  Must not be null.
     * @return the category operation for the category.
     * @throws IllegalArgumentException if unrecognised category is supplied to the method.
     */
    public static CategoryOperation getCategoryOperation(GeneiousActionOptions.Category category) {
        // A category outside the four in the map is rejected before lookup. A known category with
        // no registered operations returns null rather than an operation with no pages.
        if(!categoryOperations.containsKey(category)) {
            throw new IllegalArgumentException("No category operation exists for category: " + category);
        }
        final CategoryOperation categoryOperation = categoryOperations.get(category);
        if (categoryOperation.getOperations().isEmpty()) {
            return null;
        }
        return categoryOperation;
    }

    /**
     * The unique id is the key for child options pages and for the chooser value, so
     * performOperation and getOperation match on it.
     */
    private static String getOperationId(DocumentOperation operation) {
        return operation.getUniqueId();
    }

    /**
     * Add a {@link DocumentOperation}.
     *
     * @param operation a DocumentOperation.
     * @return true if the operation is the first one added to its category.
     * @throws IllegalArgumentException if operation {@link com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions.Category} is
     * {@link com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions.Category#None}.
     */
    public static boolean addOperation(DocumentOperation operation) {
        // The category is read from the operation's own action options, and None is rejected
        // before the map lookup. The result is passed straight through from
        // CategoryOperation.addOperation.
        GeneiousActionOptions.Category category = operation.getActionOptions().getCategory();
        if (category.equals(GeneiousActionOptions.Category.None)) {
            throw new IllegalArgumentException("Can't add operation for Category.None");
        }
        return categoryOperations.get(category).addOperation(operation);
    }

    /**
     * Wraps a particular {@link com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions.Category} of
     * {@link DocumentOperation} so that it acts like all the DocumentOperations in that category combined into
     * one operation, even if they're different Plugins.
     * <p/>
     * The {@link #getOptions(com.nordedex.geneious.publicapi.plugin.DocumentOperationInput)} method provides
     * a control that lets the user select which of the available operations to perform.
     * <p/>
     * To perform the actual operation, the {@link #performOperation(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument[],
     * jebl.util.ProgressListener, com.nordedex.geneious.publicapi.plugin.Options, com.nordedex.geneious.publicapi.plugin.SequenceSelection, com.nordedex.geneious.publicapi.plugin.DocumentOperation.OperationCallback)}
     * method delegates to the selected operation from {@link #getOptions(com.nordedex.geneious.publicapi.plugin.DocumentOperationInput)}.
     */
    public static class CategoryOperation extends DocumentOperation {
        /**
         * Built in the constructor as "preferred" followed by the action options name, e.g.
         * "preferredTree..." for tree building. getOptions extends it with the names of the
         * available operations.
         */
        private final String preferenceKey;
        /**
         * Sub-operations sorted by main menu position. Every add and remove locks on this list.
         */
        private final List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        private final GeneiousActionOptions.Category category;
        private static final String OPERATION_OPTION_KEY = "operation";
        /**
         * Supplied per category: the tree builder method field for tree building and the alignment
         * method field for the three alignment categories. It is only returned by getMethodField
         * here.
         */
        private final DocumentField methodField;
        private final GeneiousActionOptions actionOptions;
        private final String help;

        public CategoryOperation(GeneiousActionOptions.Category category, GeneiousActionOptions actionOptions, String help, DocumentField methodField) {
            this.category = category;
            this.actionOptions = actionOptions;
            // Changes the passed options so that the combined entry is not offered to workflows.
            actionOptions.setAvailableToWorkflows(false);
            this.help = help;
            this.methodField = methodField;
            // Must follow the actionOptions assignment, because getActionOptions returns that
            // field. The None check comes later, so the passed options have already been changed
            // when it throws.
            preferenceKey = "preferred" + getActionOptions().getName();
            if (category.equals(GeneiousActionOptions.Category.None)) {
                throw new IllegalArgumentException("Cannot create a CategoryOperation for Category.None");
            }
        }

        DocumentField getMethodField() {
            return methodField;
        }

        @Override
        public String getUniqueId() {
            // Derived from the category's string form, so each category operation gets its own id.
            return "Category_Operation_" + category;
        }

        /**
         * Performs the selected DocumentOperation for the given category in {@link #getOptions(com.nordedex.geneious.publicapi.plugin.DocumentOperationInput)}.
         *
         * @param annotatedDocuments the documents to run the executed operation against.
         * @param progressListener a callback for progress update and for cancelling the operation.
         * @param operationOptions Options containing value under key {@code OPERATION_OPTION_KEY}.
         * @param sequenceSelection the selected sequence subset.
         * @param operationCallback operation callback.
         * @throws DocumentOperationException if anything goes wrong.
         */
        @Override
        public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options operationOptions, SequenceSelection sequenceSelection, OperationCallback operationCallback) throws DocumentOperationException {
            DocumentOperation selectedOperation = null;
            // Checked first, so an empty category fails with a clear message instead of failing at
            // operations.get(0) below.
            if (operations.isEmpty()) {
                throw new DocumentOperationException("CategoryOperation for " + category + " has no suboperations");
            }
            Options childOptions;
            // Two or more child pages means getOptions added a page chooser, so the chosen key is
            // read from OPERATION_OPTION_KEY. With a single page there is no chooser, and the only
            // operation is used.
            if (operationOptions.getChildOptions().size() >= 2) {
                String optionValue = operationOptions.getValueAsString(OPERATION_OPTION_KEY);
                // Child pages are keyed by operation unique id, so the same value both finds the
                // page and matches the operation in the loop below.
                childOptions = operationOptions.getChildOptions().get(optionValue);
                if (childOptions == null) {
                    throw new DocumentOperationException("'" + optionValue + "' is not the name of a valid operation");
                }
                for (DocumentOperation operation : operations) {
                    if (optionValue.equals(getOperationId(operation))) {
                        selectedOperation = operation;
                    }
                }
                assert selectedOperation != null;

            } else {
                assert operations.size() < 2;
                // Index 0 is the operation with the lowest main menu position.
                selectedOperation = operations.get(0);
                childOptions = operationOptions.getChildOptions().get(getOperationId(selectedOperation));
            }

            // The license restriction is checked again at run time, whatever way the options were
            // obtained.
            if(selectedOperation.getActionOptions().isProOnly() && !License.isProVersion()) {
                throw new DocumentOperationException(f.j());
            }

            // OperationRegistry decides which operation actually runs and how the child options
            // are unwrapped. The progress title uses the toolbar name of that resolved operation,
            // not of the selected one.
            DocumentOperation operationToRun = OperationRegistry.resolveOperation(childOptions, selectedOperation);
            progressListener.setTitle(operationToRun.getActionOptions().getToolbarName());
            operationToRun.performOperation(annotatedDocuments, progressListener, OperationRegistry.unwrapOptions(childOptions), sequenceSelection, operationCallback);
        }

        /**
         * Uses the same selection rule as performOperation but never looks at child options. It
         * stops at the first id match and throws IllegalStateException when the chooser value
         * names no operation in this category.
         */
        public DocumentOperation getOperation(Options operationOptions) {
            DocumentOperation selectedOperation;
            if (operationOptions.getChildOptions().size() >= 2) {
                String optionValue = operationOptions.getValueAsString(OPERATION_OPTION_KEY);
                selectedOperation = null;
                for (DocumentOperation operation : operations) {
                    if (optionValue.equals(getOperationId(operation))) {
                        selectedOperation = operation;
                        break;
                    }
                }
                if(selectedOperation == null) {
                    throw new IllegalStateException("Can't find operation " + optionValue);
                }
            } else {
                assert operations.size() < 2;
                selectedOperation = operations.get(0);
            }
            return selectedOperation;
        }

        @Override
        public GeneiousActionOptions getActionOptions() {
            return actionOptions;
        }

        @Override
        public String getHelp() {
            return help;
        }

        @Override
        public DocumentSelectionSignature[] getSelectionSignatures() {
            // The union of every sub-operation's signatures, so the combined operation advertises
            // every selection that any sub-operation accepts.
            ArrayList<DocumentSelectionSignature> signatures = new ArrayList<DocumentSelectionSignature>();
            // Locked because addOperation and removeOperation change the list under the same lock.
            synchronized(operations) {
                for(DocumentOperation operation : operations) {
                    signatures.addAll(Arrays.asList(operation.getSelectionSignatures()));
                }
            }
            return signatures.toArray(new DocumentSelectionSignature[signatures.size()]);
        }

        public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
            // Delegates to the inherited overload with an empty sequence selection.
            return getOptions(new SequenceSelection(new SequenceSelection.SelectionInterval[0]), documents);
        }
        /**
         * Constructs a {@link com.nordedex.iseek.plugin.operations.OperationCategoryManager.CategoryOptions} object
         * with a child options page for each {@link DocumentOperation} in this category. Operations that cannot run
         * on the given input are shown grayed out.
         * <p/>
         * Operations whose toolbar name contains {@code f.c()} are added first, the others after them.
         *
         * @param operationInput the {@link com.nordedex.geneious.publicapi.plugin.DocumentOperationInput} to get the
         *  documents and sequence selection from.
         * @return the {@link CategoryOptions} containing the operations.
         * @throws DocumentOperationException if no operation can provide options for the input.
         */
        @Override
        public Options getOptions(final DocumentOperationInput operationInput) throws DocumentOperationException {
            final AnnotatedPluginDocument[] annotatedPluginDocument = operationInput.getInputDocumentsArray();
            // Each operation's reason is its help text when the documents do not match its
            // signatures, and null when they do.
            OperationAvailability availability = checkOperations(annotatedPluginDocument, operations);
            // No matching operation at all ends in a RuntimeException that lists the document
            // classes and every operation description, e.g. "There are no enabled operations for
            // Classes: X. Operations: A, B, ".
            if(availability.getAvailableOperations().size() < 1) {
                StringBuilder errorMessageBuilder = new StringBuilder("Classes:");
                for(AnnotatedPluginDocument doc : annotatedPluginDocument ) {
                    errorMessageBuilder.append(" ").append(doc.getDocumentClass().getName());
                }
                errorMessageBuilder.append(". Operations: ");
                for(DocumentOperation operation : operations) {
                    errorMessageBuilder.append(operation.getActionOptions().getDescription()).append(", ");
                }
                throw new RuntimeException("There are no enabled operations for " + errorMessageBuilder);
            }
            // The options name is preferenceKey plus the names of the available operations in list
            // order, e.g. "preferredTree..." + "A" + "B" when A and B are available. The name
            // therefore changes when the set of available operations changes.
            StringBuilder optionKeyStringBuilder = new StringBuilder(preferenceKey);
            List<String> allOperationKeys = new ArrayList<String>();
            for(DocumentOperation operation : availability.getAvailableOperations()) {
                optionKeyStringBuilder.append(operation.getActionOptions().getName());
                // Keys of available operations. They are used below to drop unavailable operations
                // that share a key with one of them.
                allOperationKeys.add(getOperationKey(operation));
            }
            // Always lets the dialog close; whether OK can be pressed is set by the listener
            // below.
            final Dialogs.DialogAction okAction = new Dialogs.DialogAction("OK") {
                @Override
                public boolean performed(GDialog dialog) {
                    return true;
                }
            };
            // Anonymous subclass, so the dialog shows OK and Cancel, titled with the category's
            // toolbar name.
            final CategoryOptions categoryOptions = new CategoryOptions(optionKeyStringBuilder.toString()) {
                public Dialogs.DialogOptions getDialogOptions() {
                    return new Dialogs.DialogOptions(new Dialogs.DialogAction[] {okAction, Dialogs.CANCEL}, CategoryOperation.this.actionOptions.getToolbarName());
                }
            };
            // Keeps OK disabled while the selected page is a NotAvailableOptions placeholder.
            SimpleListener updateDialogOnOptionChange = new SimpleListener() {
                @Override
                public void objectChanged() {
                    okAction.setEnabled(categoryOptions.hasAvailableOperation());
                }
            };
            categoryOptions.addChangeListener(updateDialogOnOptionChange);

            // Applies only to alignment and only counts nucleotide sequences. At 10000 or more, a
            // warning label is added above all child pages.
            if (category == GeneiousActionOptions.Category.Alignment && SequenceUtilities.getNumberOfSequences(operationInput.getInputDocumentsList(), SequenceDocument.Alphabet.NUCLEOTIDE) >= 10000) {
                categoryOptions.addLabelWithIcon("Alignment operations are not designed for very high numbers of sequences. Consider doing an assembly instead.", StandardIcons.warning.getIcons());
            }
            List<String> errorMessages = new LinkedList<String>();
            List<String> disabledOperationKeys = new ArrayList<String>();
            List<String> previousOperationKeys = new ArrayList<String>();
            // Counts all operations, not only available ones. With a single operation its page
            // gets an empty label and no chooser is added.
            boolean needsLabel = operations.size() >= 2;
            // Each operation is added in exactly one of the two passes, decided by the f.c() test
            // below. Within a pass, the main menu order of operations is kept.
            for (int passNumber = 0; passNumber < 2; passNumber++) {
                // Reset for each pass, so duplicate unavailable keys are collapsed only within one
                // pass.
                List<String> reportedKeys = new ArrayList<String>();
                boolean thisPassIsPro = passNumber == 0;
                for (DocumentOperation operation : operations) {
                    if (availability.isUnavailable(operation)) {
                        // Unavailable operations are collapsed by key: two unavailable operations
                        // of the same class give one grayed-out page, and none appears when an
                        // available operation has that key.
                        String key = getOperationKey(operation);
                        if (allOperationKeys.contains(key) || reportedKeys.contains(key)) { //skip if an available operation or one already added in this pass has the same key
                            continue;
                        }
                        reportedKeys.add(key);
                    }
                    GeneiousActionOptions actionOptions = operation.getActionOptions();
                    String toolbarName = actionOptions.getToolbarName();
                    String operationKey = getOperationId(operation);
                    // Picks the pass; continue leaves the operation for the other pass.
                    if(toolbarName.contains(f.c()) != thisPassIsPro) {
                        continue;
                    }
                    Options childOptions = new Options(CategoryOperation.class);
                    boolean enabled = true;
                    boolean isGrayedOut = false;
                    // An available pro-only operation without a license keeps its page, renamed by
                    // License.proOnlyName, but it is dropped from the available set and its key is
                    // disabled. Its message counts toward the final error if nothing stays
                    // available.
                    if (availability.isAvailable(operation) && operation.getActionOptions().isProOnly() && !License.isProVersion()) {
                        toolbarName = License.proOnlyName(toolbarName);
                        availability.removeOperation(operation);
                        errorMessages.add(actionOptions.getName() + " is restricted because you don't have an active license.");
                        enabled = false;
                    }
                    if (availability.isAvailable(operation)) {
                        // OperationRegistry builds the operation's own options from the documents,
                        // the sequence selection and the results location. A failure replaces the
                        // page with a "Failed:" label and disables it rather than aborting the
                        // whole dialog.
                        try {
                            childOptions = OperationRegistry.createOptions(operation, annotatedPluginDocument, operationInput.getSequenceSelection(), operationInput.getResultsLocation());
                        } catch (DocumentOperationException e) {
                            String message = operation.getActionOptions().getName() + ":\n" + e.getMessage();
                            errorMessages.add(message);
                            enabled = false;
                            childOptions.addLabel("Failed: " + message);
                            availability.removeOperation(operation);
                        } catch (RuntimeException ex) {
                            final RuntimeException e = ex;
                            final String message = operation.getActionOptions().getName() + ":\n" + e.getMessage();
                            errorMessages.add(message);
                            enabled = false;
                            childOptions.addLabel("Failed: " + message);
                            availability.removeOperation(operation);
                            //rethrow on a new thread
                            new Thread() {
                                @Override
                                public void run() {
                                    throw e;
                                }
                            }.start();
                        }
                    } else {
                        // Placeholder page; CategoryOptions.hasAvailableOperation recognises it by
                        // its type.
                        childOptions = new CategoryOperation.NotAvailableOptions(operation);
                        isGrayedOut = true;
                    }
                    // A null from createOptions is replaced by an empty page, so addChildOptions
                    // always receives an options object.
                    if(childOptions == null) {
                        childOptions = new Options(OperationCategoryManager.class);
                    }
                    // Icons fall back from the operation's own icons to the category icons.
                    // Grayed-out pages get a faded copy from IconUtilities.createGrayedOutIcons.
                    if (childOptions.getIcons() == null) {
                        Icons icons = operation.getActionOptions().getIcons();
                        if (icons == null || icons.getOriginalIcon() == null) {
                            icons = getActionOptions().getIcons();
                        }
                        if (icons != null && isGrayedOut) {
                            icons = IconUtilities.createGrayedOutIcons(icons, 0.3, 0.3f);
                        }
                        childOptions.setIcons(icons);
                    }
                    if (isGrayedOut) {
                        toolbarName = "<html><font color='gray'>" + toolbarName + "</font></html>";
                    }
                    // The page key is the operation's unique id, which performOperation and the
                    // chooser look up. The label is blank when needsLabel is false.
                    categoryOptions.addChildOptions(operationKey, needsLabel ? toolbarName : "", actionOptions.getDescription(), childOptions);
                    if (!enabled) { //operations that are restricted or whose options could not be created
                        disabledOperationKeys.add(operationKey);
                    }
                    // Only enabled, available pages can become the default choice below.
                    if (enabled && !isGrayedOut) {
                        previousOperationKeys.add(operationKey);
                    }
                }
            }
            // Reached when every available operation was restricted or failed. The collected
            // messages are joined with blank lines into one DocumentOperationException, and an
            // empty message list is reported as an inconsistent state.
            if (availability.getAvailableOperations().size() == 0) {
                StringBuilder errorMessage = new StringBuilder();
                if(errorMessages.isEmpty()) {
                    throw new IllegalStateException("There should be some error messages");
                }
                for(String err : errorMessages) {
                    errorMessage.append(err).append("\n\n");
                }
                throw new DocumentOperationException(errorMessage.toString());
            }
            // Default to the first operation that is enabled and available
            if (needsLabel) {
                // Added only when there are two or more operations. This is why performOperation
                // and getOperation fall back to operations.get(0) otherwise. The keys of
                // restricted or failed operations are handed to the button chooser.
                Options.Option childOptionsPageChooser = categoryOptions.addChildOptionsPageChooser(OPERATION_OPTION_KEY, "", disabledOperationKeys, Options.PageChooserType.BUTTONS, false);
                if (!previousOperationKeys.isEmpty()) {
                    // The first key in previousOperationKeys is the first enabled, available page
                    // in pass order.
                    childOptionsPageChooser.setDefaultValue(childOptionsPageChooser.getValueFromString(previousOperationKeys.get(0)));
                }
            }
            // Called once directly, so the OK button starts in the right state for the default
            // page before any change event fires.
            updateDialogOnOptionChange.objectChanged();
            return categoryOptions;
        }

        /**
         * Used only to collapse duplicate unavailable operations in getOptions.
         */
        private static String getOperationKey(DocumentOperation operation) {  //wrapper operations are identified by their unique id, others by their class name
            return (operation instanceof WrapperOperation) ? ((WrapperOperation)operation).getUniqueId() : operation.getClass().getName();
        }

        /**
         * Placeholder page for an operation that cannot run on the selected documents. It shows
         * the toolbar name and the operation's help, with a period appended when missing, e.g.
         * "Select two sequences" becomes "Select two sequences.".
         */
        public static class NotAvailableOptions extends Options {
            NotAvailableOptions(DocumentOperation operation) {
                super(OperationCategoryManager.class);
                String operationName = operation.getActionOptions().getToolbarName();
                
                addCustomComponent(GTextPane.createHtmlPane(operationName + " is not designed to run on the selected document types."));
                String operationHelp = operation.getHelp();
                if(operationHelp != null && !operationHelp.isEmpty()) {
                    String sentence = operationHelp.endsWith(".") ? operationHelp : operationHelp + ".";
                    addCustomComponent(GTextPane.createHtmlPane(sentence));
                }
            }
        }

        /**
         * Add a {@link DocumentOperation} for this category, ordered by main menu position.
         *
         * @param operation a DocumentOperation.
         * @return true if the operation is the first one added to this category.
         * @throws IllegalArgumentException if the operation's {@link com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions.Category}
         * is not the category for this {@link CategoryOperation}.
         */
        public boolean addOperation(DocumentOperation operation) {
            // Inserts before the first existing entry whose main menu position is greater than or
            // equal to the new one. For example, with existing positions 0.1 and 0.3, a new 0.2
            // goes to index 1. A new 0.3 goes before the existing 0.3, so among ties later
            // additions come first.
            GeneiousActionOptions.Category category = operation.getActionOptions().getCategory();
            if (!this.category.equals(category)) {
                throw new IllegalArgumentException("Expected DocumentOperation for category " + this.category + ", but got " + operation.getActionOptions().getCategory());
            }
            synchronized(operations) {
                // Only the first operation returns true; every later insert returns false.
                if(operations.isEmpty()) {
                    operations.add(operation);
                    return true;
                }
                double position = operation.getActionOptions().getMainMenuPosition();
                int i = 0;
                Iterator<DocumentOperation> existingEntriesIterator = operations.iterator();
                while(existingEntriesIterator.hasNext()) {
                    DocumentOperation existingEntry = existingEntriesIterator.next();
                    if(existingEntry.getActionOptions().getMainMenuPosition() >= position)
                        break;
                    i++;
                }
                operations.add(i, operation);
            }
            return false;
        }

        /**
         * Returns true when the category becomes empty, the counterpart of addOperation's true for
         * the first entry. Removing an absent operation just reports whether the list is currently
         * empty.
         */
        public boolean removeOperation(DocumentOperation operation) {
            synchronized(operations) {
                operations.remove(operation);
                return operations.isEmpty();
            }
        }

        /**
         * Keeps one reason per checked operation, in check order. A null reason means the
         * operation matched the selected documents.
         */
        private static class OperationAvailability {
            Map<DocumentOperation, String> reasons = new LinkedHashMap<DocumentOperation, String>();

            void setReason(DocumentOperation operation, String reason) {
                reasons.put(operation, reason);
            }

            public List<DocumentOperation> getAvailableOperations() {
                List<DocumentOperation> available = new ArrayList<DocumentOperation>();
                for (Map.Entry<DocumentOperation, String> entry : reasons.entrySet()) {
                    if (entry.getValue() == null) {
                        available.add(entry.getKey());
                    }
                }
                return available;
            }

            /**
             * reasons.get returns null both for a null reason and for a missing key, so an
             * operation taken out by removeOperation counts as available in isAvailable. It is,
             * however, no longer listed by getAvailableOperations.
             */
            public boolean isUnavailable(DocumentOperation operation) {
                return reasons.get(operation) != null;
            }

            public boolean isAvailable(DocumentOperation operation) {
                return reasons.get(operation) == null;
            }

            public void removeOperation(DocumentOperation operation) {
                reasons.remove(operation);
            }
        }

        /**
         * A mismatching operation gets its help text as its reason. When help is null the assert
         * fails if assertions are enabled; otherwise a generic message is used, so a mismatch
         * never has a null reason.
         */
        private static OperationAvailability checkOperations(AnnotatedPluginDocument[] selectedDocs, List<DocumentOperation> operations) {
            OperationAvailability result = new OperationAvailability();
            for (DocumentOperation operation : operations) {
                DocumentSelectionSignature[] signatures = operation.getSelectionSignatures();
                String message;
                message = null;
                if (!DocumentSelectionSignature.matches(signatures, Arrays.asList(selectedDocs))) {
                    message = operation.getHelp();
                    if (message == null) {
                        assert false : "Operation had no help: " + operation.getActionOptions().getName();
                        message = "Operation cannot be performed on selected documents";
                    }
                }
                result.setReason(operation, message);
            }

            return result;
        }
        
        /**
         * A read-only view of the live list, so later addOperation and removeOperation calls show
         * through it.
         */
        public List<DocumentOperation> getOperations() {
            synchronized(operations) {
                return Collections.unmodifiableList(operations);
            }
        }

        @Override
        public boolean loadDocumentsBeforeShowingOptions() {
            // True as soon as any sub-operation needs it, because the operation to run is only
            // chosen in the options.
            for (DocumentOperation operation : operations) {
                if (operation.loadDocumentsBeforeShowingOptions()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean loadDocumentsBeforeRunningOperation() {
            // Same any-of rule, applied to running.
            for (DocumentOperation operation : operations) {
                if (operation.loadDocumentsBeforeRunningOperation()) {
                    return true;
                }
            }
            return false;
        }
    }
}
