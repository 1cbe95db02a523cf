/*
 * Lets the user build or edit a saved book filter as a list of criterion rows, each with a value
 * spinner and an "inverse" checkbox. onCreate loads the Filter named by the idFilter extra or
 * starts a blank one, and fillForm turns every set field of it into a row through addFilterItem,
 * which records the row's views in filterItems. Choosing a value or toggling a checkbox
 * regenerates the name field from all rows through buildFilterTitle. saveForm writes each row back
 * into currentFilter, marking inversion with a text prefix for text criteria or a negative number
 * for numeric ones, then saves it and returns RESULT_OK; a confirmed delete removes the filter and
 * returns the same way. filterItems is the state shared by title building, saving and row
 * deletion.
 */
package zaltario.common.UI.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.adapter.GenericStringSpinnerAdapter;
import zaltario.common.adapter.GotFlagSpinnerAdapter;
import zaltario.common.adapter.RatingSpinnerAdapter;
import zaltario.common.adapter.ReadFlagSpinnerAdapter;
import zaltario.common.app.BibliothequeApplication;
import zaltario.common.constant.Navigation;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;
import zaltario.common.entity.Filter;
import zaltario.common.entity.Subject;
import zaltario.common.factory.CommonActivity;
import zaltario.common.utilities.DialogHelper;
import zaltario.common.utilities.Feature;

public class FilterEditActivity extends CommonActivity {

    /**
     * The filter under edit: loaded by id or created blank in onCreate, read by fillForm to build
     * the rows, and rebuilt from the rows by saveForm.
     */
    Filter currentFilter = null;
    /**
     * Becomes true only after a save or a confirmed delete, and finishActivity turns it into
     * RESULT_OK instead of RESULT_CANCELED.
     */
    Boolean actionDone = false;

    EditText filterName;
    /**
     * One entry per criterion row still on screen, in the order the rows were added; deleting a
     * row removes its entry, which is what keeps that criterion out of the title and the saved
     * filter.
     */
    ArrayList<filterItem> filterItems;
    LinearLayout valuesContainer;
    /**
     * Criterion picker whose first entry is a prompt rather than a criterion; it is visible only
     * between a tap on the add icon and the next added row.
     */
    Spinner itemAddList;
    ImageView btnAddFilterItem;
    Intent callingIntent;

    /**
     * Next row id, increased once per added row. Starting at 1 keeps row ids apart from -1, the
     * item id that onCreateContextMenu gives to Cancel.
     */
    private int filterItemId = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_filter_edit);

        //ActionBar setting
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        //Retrieve all UI objects
        filterName = (EditText) findViewById(R.id.editFilterName);
        filterItems = new ArrayList<>();
        valuesContainer = (LinearLayout) findViewById(R.id.filter_edit_valuesContainer);

        //Extract and initialize data
        callingIntent = getIntent();
        // With an idFilter extra the stored filter is loaded; when the intent carries no extras at
        // all a new blank filter is used.
        if (callingIntent.getExtras() != null) {
            if (callingIntent.getExtras().containsKey("idFilter")) {
                long idFilter = callingIntent.getExtras().getLong("idFilter");
                currentFilter = new Filter(this, idFilter);
            }
        } else {
            currentFilter = new Filter(this);
        }

        //Spinner used to pick the criterion to add; the first selection event is ignored.
        itemAddList = (Spinner) findViewById(R.id.filter_edit_itemList);
        // Position 0 is the prompt that showSelectFilterItemToAdd inserts, so selecting it adds
        // nothing; any other selection adds a row with no initial value.
        itemAddList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean isFirst = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    if (itemAddList.getSelectedItemPosition() != 0) {
                        // The criterion's display name is read from the tag of the selected row
                        // view, so the picker's adapter has to tag its views with that String.
                        addFilterItem(view, null);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Create rows of each filter component
        fillForm();

        btnAddFilterItem = (ImageView) findViewById(R.id.filter_edit_addValue);
        // The icon only reveals the picker; the row itself is added by the picker's selection
        // listener above.
        btnAddFilterItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectFilterItemToAdd(null);
            }
        });

        // Moving focus to a placeholder layout keeps the name field from holding focus when the
        // screen opens.
        LinearLayout dummy = (LinearLayout) findViewById(R.id.editFilterDummyForFocus);
        dummy.requestFocus();
    }

    @Override
    protected void onStop() {
        super.onStop(); // Always call the superclass method first
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the screen becomes visible again, so the hit is sent on every
        // return to this screen, not only on creation.
        BibliothequeApplication.sendHit("FilterEditActivity");
    }

    /**
     * Hands back the intent that started the screen as result data, with RESULT_OK only when
     * actionDone was set by saveForm or by the delete confirmation.
     */
    public void finishActivity() {
        int result;
        if (actionDone) {
            result = RESULT_OK;
        } else {
            result = RESULT_CANCELED;
        }
        setResult(result, callingIntent);
        finish();
    }

    /**
     * Used by the criterion picker: the picked view's tag holds the criterion's display name,
     * which the String overload works from.
     */
    private void addFilterItem(View selected, String value) {
        String strSelectedText = (String) selected.getTag();
        addFilterItem(strSelectedText, value);
    }

    /**
     * Builds one criterion row and appends it to valuesContainer. selectedItem is the display name
     * shown on the label; value is null for a row the user adds, and the stored text, possibly
     * with a "NOT " prefix, for a row fillForm restores. The row's views are kept in a new
     * filterItem so title building, saving and deletion can reach them later.
     */
    private void addFilterItem(String selectedItem, String value) {
        String itemName = selectedItem;
        // Converts the display name back to the criterion key that setAdapter compares against,
        // such as BY_AUTHOR or "byTitle".
        String item = Filter.enumFilterItem.ExtractFromStringValue(getApplicationContext(), itemName);
        boolean isNot = false;

        //Create a label to describe filter type and set parameters
        TextView label = new TextView(this, null);
        Spinner spinner = new Spinner(this);
        final CheckBox isNotBox = new CheckBox(this);
        final ImageView btnDelete = new ImageView(this);

        label.setText(itemName);
        final boolean restored = value != null;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // For a row that fillForm restored, the event fired when the spinner is first laid out
            // is not a user choice, and would overwrite the stored name. A row added through the
            // criterion picker builds its name on that first event.
            boolean isFirst = restored;

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (isFirst) {
                    isFirst = false;
                } else if (selectedItemView != null) {
                    // Any later value change renames the whole filter from all rows, replacing
                    // whatever was typed in the name field.
                    buildFilterTitle();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        // Without the full version the box is forced back to unchecked with a notice, so no row
        // can be saved as inverted. The listener is attached before setChecked runs below, so it
        // also fires when a restored NOT criterion is checked, and such a row then comes back
        // unchecked.
        isNotBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!Feature.getInstance(FilterEditActivity.this).hasFullVersion()) {
                    isNotBox.setChecked(false);
                    Toast.makeText(getApplicationContext(), getString(R.string.disponible_version_deluxe), Toast.LENGTH_LONG).show();
                } else {
                    buildFilterTitle();
                }
            }
        });

        // Tapping the clear icon only shows a hint; removal goes through the long-press context
        // menu registered on this icon and on the label.
        btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Toast.makeText(getApplicationContext(), getString(R.string.appuyer_longuement_pour_supprimer_ce_critere), Toast.LENGTH_LONG).show();

            }
        });

        // The prefix is stripped so setAdapter can match the bare value against the spinner items,
        // and the checkbox carries the inversion instead. For example "NOT Hugo" selects "Hugo"
        // and checks the box.
        if (value != null && value.startsWith("NOT ")) {
            isNot = true;
            value = value.substring("NOT ".length());
        }
        // setChecked only calls the checkbox listener when the state changes, which here happens
        // only for a restored NOT value; this row is not yet in filterItems at that moment, so a
        // title built then leaves it out.
        setAdapter(item, spinner, value);
        isNotBox.setChecked(isNot);

        //Create a line to mark the end of the filter item.
        View separator = new View(this);
        btnDelete.setImageDrawable(getResources().getDrawable(R.drawable.ic_clear_black));


        //Memorize objects and data to grant access from any other part
        filterItem aFilterItem = new filterItem();
        // Ids come from the incrementing counter, so each row id is unique within this screen and
        // doubles as the context menu item id for deleting that row.
        aFilterItem.id = filterItemId++;
        aFilterItem.itemLabel = label;
        aFilterItem.itemSpinner = spinner;
        aFilterItem.itemName = itemName;
        // Kept without any NOT prefix; buildFilterTitle and saveForm read the spinner, not this
        // field.
        aFilterItem.itemValue = value;
        aFilterItem.itemCheckbox = isNotBox;
        aFilterItem.separator = separator;
        aFilterItem.isNotFilter = false;
        aFilterItem.itemDelete = btnDelete;
        filterItems.add(aFilterItem);

        label.setTextAppearance(this, R.style.formLabel);
        // Both long-press targets carry the row in their tag, which is how onCreateContextMenu
        // finds the row to delete.
        label.setTag(aFilterItem);
        btnDelete.setTag(aFilterItem);
        registerForContextMenu(label);
        registerForContextMenu(btnDelete);
        RelativeLayout layoutLigne1 = new RelativeLayout(this);
        LinearLayout layoutLigne2 = new LinearLayout(this);
        LinearLayout layoutLigne3 = new LinearLayout(this);

        // Adding the view to the RelativeLayout first gives it generated
        // RelativeLayout.LayoutParams, so the casts below succeed; before addView a newly built
        // view has no layout params.
        layoutLigne1.addView(label);
        RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) label.getLayoutParams();
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        label.setLayoutParams(labelParams);
        layoutLigne1.addView(btnDelete);
        RelativeLayout.LayoutParams labelDelete = (RelativeLayout.LayoutParams) btnDelete.getLayoutParams();
        labelDelete.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        labelDelete.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        btnDelete.setLayoutParams(labelDelete);

        // Each row puts four separate views into valuesContainer: the label line, the spinner
        // line, the checkbox line and the separator.
        valuesContainer.addView(layoutLigne1);

        //second line holds the value spinner
        layoutLigne2.setOrientation(LinearLayout.HORIZONTAL);
        layoutLigne2.addView(spinner);
        //third line holds the "inverse" checkbox
        layoutLigne3.setOrientation(LinearLayout.VERTICAL);
        isNotBox.setText(R.string.inverse);
        isNotBox.setTextAppearance(this, R.style.formLabelContent);
        layoutLigne3.addView(isNotBox);

        valuesContainer.addView(layoutLigne2);
        valuesContainer.addView(layoutLigne3);
        // A 1 by 30 pixel blank view used as spacing below the row.
        valuesContainer.addView(separator, new ViewGroup.LayoutParams(1, 30));

        // The picker is hidden again once a row is added, until the add icon is tapped.
        itemAddList.setVisibility(View.GONE);
    }

    /*
     * Construite le titre (ou intitulé de la requête) decrivant le filtre créé en manipulant
     * les valeurs des différents objet de représentations filterItems.
     * Titre complet pour requête @link Filter et description
     */
    private void buildFilterTitle() {
        // For each row with a selected value, appends a space, an optional localized "not" word, a
        // localized phrase for the criterion and the selected value, then trims the leading space.
        // For example an inverted author row on "Hugo" yields the non_pour_critere word, the
        // ecrits_par phrase and "Hugo". With no rows the name becomes empty.
        String generatedfilterName = "";
        for (filterItem aFilterItem : filterItems) {

            String isNotPrefix = "";
            if (aFilterItem.itemCheckbox.isChecked()) {
                isNotPrefix = getString(R.string.non_pour_critere) + " ";
            }
            // A row whose spinner has no items adds nothing to the title.
            if (aFilterItem.itemSpinner.getSelectedItem() != null) {
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byAnnotation"))) {
                    generatedfilterName += " " + isNotPrefix + getString(R.string.annote) + " " + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), Filter.enumFilterItem.BY_AUTHOR))) {
                    generatedfilterName += " " + isNotPrefix + getString(R.string.ecrits_par) + " " + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byDateCreation"))) {
                    generatedfilterName += " " + isNotPrefix + getString(R.string.ajoute_le) + " " + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byFormat"))) {
                    // Besides the text, the format code 1, 2 or 3 is written into currentFilter
                    // here; saveForm computes it again, with inversion, when saving.
                    if (aFilterItem.itemSpinner.getSelectedItem().toString().equals(getString(R.string.format_papier))) {
                        currentFilter.byFormat = 1;
                    } else if (aFilterItem.itemSpinner.getSelectedItem().toString().equals(getString(R.string.format_numerique))) {
                        currentFilter.byFormat = 2;
                    } else if (aFilterItem.itemSpinner.getSelectedItem().toString().equals(getString(R.string.format_papier_et_numerique))) {
                        currentFilter.byFormat = 3;
                    }

                    generatedfilterName += " " + isNotPrefix + getString(R.string.format) + " " + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), Filter.enumFilterItem.BY_IGOT))) {
                    generatedfilterName += " " + isNotPrefix + getString(R.string.possede_ce_livre) + " " + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), Filter.enumFilterItem.BY_IMPORTATION))) {
                    generatedfilterName += " " + isNotPrefix + getString(R.string.importe_par) + " " + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), Filter.enumFilterItem.BY_NOTE))) {
                    generatedfilterName += " " + isNotPrefix + getString(R.string.note) + " " + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byPublisher"))) {
                    generatedfilterName += " " + isNotPrefix + getString(R.string.edite_par) + " " + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byPublishedDate"))) {
                    generatedfilterName += " " + isNotPrefix + getString(R.string.edite_le) + " " + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), Filter.enumFilterItem.BY_READ_IT_AGAIN))) {
                    generatedfilterName += " " + isNotPrefix + getString(R.string.a_relire) + " " + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "bySerie"))) {
                    generatedfilterName += " " + isNotPrefix + getString(R.string.Serie) + " " + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byStorage"))) {
                    generatedfilterName += " " + isNotPrefix + getString(R.string.range) + " " + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), Filter.enumFilterItem.BY_SUBJECT))) {
                    generatedfilterName += " " + isNotPrefix + getString(R.string.sur_le_theme) + " " + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byTitle"))) {
                    generatedfilterName += " " + isNotPrefix + getString(R.string.titre) + " " + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), Filter.enumFilterItem.BY_USER))) {
                    generatedfilterName += " " + isNotPrefix + getString(R.string.appartenant_a) + " " + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byPretNom"))) {
                    generatedfilterName += " " + isNotPrefix + getString(R.string.prete_a) + " " + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
            }
        }
        //Retire l'espace initial
        filterName.setText(generatedfilterName.trim());
    }

    /**
     * Gives a row's spinner its choices for the criterion key item, then selects currentValue if
     * one is given. Flag and rating criteria use dedicated adapters; every other key gets a list
     * of strings, most of them read through Book.GetAllElements with a name per criterion.
     */
    private void setAdapter(String item, Spinner aSpinner, String currentValue) {
        ArrayList<String> values = new ArrayList<String>();
        if (item.equals(Filter.enumFilterItem.BY_IGOT)) {
            aSpinner.setAdapter(new GotFlagSpinnerAdapter(FilterEditActivity.this, R.layout.spinner_list_item, Book.GotFlagValue.GetAll()));
        } else if (item.equals(Filter.enumFilterItem.BY_READ_IT_AGAIN)) {
            aSpinner.setAdapter(new ReadFlagSpinnerAdapter(FilterEditActivity.this, R.layout.spinner_list_item, Book.ReadFlagValue.GetAll()));
        } else if (item.equals(Filter.enumFilterItem.BY_NOTE)) {
            // The rating spinner offers the fixed values 1 to 5, the text that saveForm parses
            // into byNote.
            ArrayList<Integer> allNotes = new ArrayList<Integer>();
            allNotes.add(1);
            allNotes.add(2);
            allNotes.add(3);
            allNotes.add(4);
            allNotes.add(5);
            aSpinner.setAdapter(new RatingSpinnerAdapter(FilterEditActivity.this, R.layout.spinner_rating, allNotes));
        } else {
            if (item.equals(Filter.enumFilterItem.BY_AUTHOR))
                values = Author.GetAllSortName(getApplicationContext());
            if (item.equals(Filter.enumFilterItem.BY_SUBJECT))
                values = Subject.GetAllName(getApplicationContext());
            if (item.equals(Filter.enumFilterItem.BY_USER))
                values = Book.GetAllElements(getApplicationContext(), "User");
            if (item.equals(Filter.enumFilterItem.BY_IMPORTATION))
                values = Book.GetAllElements(getApplicationContext(), "Importation");
            if (item.equals("byTitle"))
                values = Book.GetAllElements(getApplicationContext(), "Title");
            // The three localized format strings, in the order that saveForm and fillForm map to
            // codes 1, 2 and 3.
            if (item.equals("byFormat")) {
                values = new ArrayList<String>();
                values.add(getString(R.string.format_papier));
                values.add(getString(R.string.format_numerique));
                values.add(getString(R.string.format_papier_et_numerique));
            }
            if (item.equals("byDateCreation"))
                values = Book.GetAllElements(getApplicationContext(), "DateCreation");
            if (item.equals("byPublisher"))
                values = Book.GetAllElements(getApplicationContext(), "publisher");
            if (item.equals("byPublishedDate"))
                values = Book.GetAllElements(getApplicationContext(), "publishedDate");
            if (item.equals("byStorage"))
                values = Book.GetAllElements(getApplicationContext(), "Storage");
            if (item.equals("bySerie"))
                values = Book.GetAllElements(getApplicationContext(), "Serie");
            if (item.equals("byAnnotation"))
                values = Book.GetAllElements(getApplicationContext(), "Annotation");
            if (item.equals("byPretNom"))
                values = Book.GetAllElements(getApplicationContext(), "PretNom");
            // A key matched by none of the tests above leaves values as the empty list created at
            // the top, giving an empty spinner that buildFilterTitle and saveForm skip.
            aSpinner.setAdapter(new GenericStringSpinnerAdapter(FilterEditActivity.this, R.layout.spinner_list_item, values));
        }
        // Matching is by toString equality and the loop does not stop at the first match, so with
        // duplicate items the last one is selected; when nothing matches the spinner keeps its
        // first item.
        if (currentValue != null) {
            if (aSpinner.getAdapter() != null) {
                for (int i = 0; i < aSpinner.getAdapter().getCount(); i++) {
                    if (aSpinner.getAdapter().getItem(i) != null) {
                        if (aSpinner.getAdapter().getItem(i).toString().equals(currentValue)) {
                            aSpinner.setSelection(i);
                        }
                    }
                }
            }
        }
    }


    /**
     * Shows the criterion picker set to its prompt, or to selectedValue when it is given and found
     * in the list.
     */
    private void showSelectFilterItemToAdd(String selectedValue) {
        //Create the Adapter for the spinner
        if (itemAddList.getAdapter() == null) {

            // Built once and kept on the spinner; the list is the Filter.enumFilterItem display
            // strings, the same strings addFilterItem converts back to keys.
            GenericStringSpinnerAdapter anAdapter = new GenericStringSpinnerAdapter(FilterEditActivity.this, R.layout.spinner_list_item, Filter.enumFilterItem.GetAllStringValues(getApplicationContext()));
            // The prompt sits at position 0, which the picker's listener treats as no choice.
            anAdapter.insert(getString(R.string.selectionnez_un_critere_de_filtre), 0);
            itemAddList.setAdapter(anAdapter);
        }

        //Find item to select if required
        if (selectedValue != null && itemAddList.getAdapter() != null) {
            for (int i = 0; i < itemAddList.getAdapter().getCount(); i++) {
                if (itemAddList.getAdapter().getItem(i).toString().equals(selectedValue)) {
                    itemAddList.setSelection(i);
                }
            }
        } else {
            if (itemAddList.getAdapter() != null) {
                // Going back to the prompt means picking the same criterion again is still a
                // selection change, so it adds another row.
                itemAddList.setSelection(0);
            }
        }

        itemAddList.setVisibility(View.VISIBLE);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The disabled item with id 0 only shows a separator icon.
        MenuItem menuItem = menu.add(Navigation.MENU_ITEM_DELETE, Navigation.MENU_ITEM_DELETE, 0, "Delete");
        menuItem.setIcon(R.drawable.ic_delete_white).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem menuItem2 = menu.add(0, 0, 0, "");
        menuItem2.setIcon(R.drawable.separator);
        menuItem2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem2.setEnabled(false);
        // Order 1 places OK after the delete icon and the separator, which both use order 0.
        MenuItem menuOK = menu.add(Navigation.MENU_ITEM_SAVE, Navigation.MENU_ITEM_SAVE, 1, "OK");
        menuOK.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow leaves without saving; the result code reflects actionDone.
                finishActivity();
                break;
            case Navigation.MENU_ITEM_SAVE:
                // saveForm saves and closes the screen itself.
                saveForm();
                break;
            case Navigation.MENU_ITEM_DELETE:
                // The dialog only schedules deletion; the filter is removed, and the screen closed
                // with RESULT_OK, only when the user confirms and the PostAction runs.
                DialogHelper.getDeleteConfirmationAlertDialog(this, getString(R.string.supprimer), getString(R.string.voulez_vous_supprimer_le_filtre), getString(R.string.oui), getString(R.string.non), currentFilter, new DialogHelper.PostAction() {

                    @Override
                    public void execute() {
                        currentFilter.Delete(getApplicationContext());
                        actionDone = true;
                        finishActivity();
                    }
                }).show();
                // falls through to the default handling
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the label and the clear icon tagged in addFilterItem carry a filterItem; a null tag
        // adds no menu items.
        filterItem aFilterItem = (filterItem) v.getTag();
        if (aFilterItem != null) {
            menu.setHeaderTitle(aFilterItem.itemName);
            // The Delete item's id is the row id, so onContextItemSelected can pass it straight to
            // deleteFilterItem.
            menu.add(0, aFilterItem.id, 0, getString(R.string.supprimer));
            // -1 never clashes with a row id, since filterItemId starts at 1 and only grows.
            menu.add(0, -1, 0, getString(R.string.annuler));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Any id other than Cancel's -1 is taken as a row id; an id with no matching row is
        // ignored by deleteFilterItem.
        if (item.getItemId() != -1) {
            deleteFilterItem(item.getItemId());
        }
        return true;
    }

    private void deleteFilterItem(int id) {
        filterItem selectedItem = null;
        // Row ids are unique, so at most one entry matches.
        for (filterItem anItem : filterItems) {
            if (anItem.id == id) {
                selectedItem = anItem;
            }
        }

        if (selectedItem != null) {
            // The row's views are hidden rather than detached from valuesContainer; their three
            // line layouts stay attached but hold only hidden views.
            selectedItem.itemLabel.setVisibility(View.GONE);
            selectedItem.itemSpinner.setVisibility(View.GONE);
            selectedItem.separator.setVisibility(View.GONE);
            selectedItem.itemDelete.setVisibility(View.GONE);
            selectedItem.itemCheckbox.setVisibility(View.GONE);
            // Dropping the entry is what removes the criterion from the next generated title and
            // from the saved filter.
            filterItems.remove(selectedItem);
        }
    }

    /**
     * Rebuilds currentFilter from the name field and the remaining rows, saves it and closes the
     * screen with RESULT_OK.
     */
    void saveForm() {
        //Récréé depuis les inputs la requête correspondante constituant ce filtre.
        currentFilter.Name = filterName.getText().toString();
        currentFilter.clear();

        // Fields are set only for criteria that have a row with a selected value; if two rows use
        // the same criterion, the later row wins because each match overwrites the field.
        for (filterItem aFilterItem : filterItems) {
            String isNotPrefix = "";
            if (aFilterItem.itemCheckbox.isChecked()) {
                isNotPrefix = Filter.NOT_PREFIX;
            }
            if (aFilterItem.itemSpinner.getSelectedItem() != null) {
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byAnnotation"))) {
                    currentFilter.byAnnotation = isNotPrefix + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), Filter.enumFilterItem.BY_AUTHOR))) {
                    currentFilter.byAuthor = isNotPrefix + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byDateCreation"))) {
                    currentFilter.byDateCreation = isNotPrefix + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byFormat"))) {
                    if (aFilterItem.itemSpinner.getSelectedItem().toString().equals(getString(R.string.format_papier))) {
                        currentFilter.byFormat = 1;
                    } else if (aFilterItem.itemSpinner.getSelectedItem().toString().equals(getString(R.string.format_numerique))) {
                        currentFilter.byFormat = 2;
                    } else if (aFilterItem.itemSpinner.getSelectedItem().toString().equals(getString(R.string.format_papier_et_numerique))) {
                        currentFilter.byFormat = 3;
                    }
                    if (isNotPrefix.equals(Filter.NOT_PREFIX)) {
                        // NOT on a format criterion is stored as the shifted, negated code. For
                        // example, "not digital" saves byFormat = -(2 + Filter.NOT_SHIFT).
                        currentFilter.byFormat = Filter.invert(currentFilter.byFormat);
                    }
                }

                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), Filter.enumFilterItem.BY_IGOT))) {
                    // The flag item's toString is parsed as the stored number, the same text
                    // numericValue produces when fillForm restores the row.
                    currentFilter.byiGot = Integer.parseInt(aFilterItem.itemSpinner.getSelectedItem().toString());
                    if (isNotPrefix.equals(Filter.NOT_PREFIX)) {
                        // Inversion here is plain negation, so an inverted flag of 2 is saved as
                        // -2.
                        currentFilter.byiGot = currentFilter.byiGot * -1;
                    }
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), Filter.enumFilterItem.BY_IMPORTATION))) {
                    currentFilter.byImportation = isNotPrefix + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), Filter.enumFilterItem.BY_NOTE))) {
                    // Ratings come from the fixed 1 to 5 list built in setAdapter. An inverted
                    // rating of 4 is saved as -(4 + Filter.NOT_SHIFT).
                    currentFilter.byNote = Integer.parseInt(aFilterItem.itemSpinner.getSelectedItem().toString());
                    if (isNotPrefix.equals(Filter.NOT_PREFIX)) {
                        currentFilter.byNote = Filter.invert(currentFilter.byNote);
                    }
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byPublisher"))) {
                    currentFilter.byPublisher = isNotPrefix + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byPublishedDate"))) {
                    currentFilter.byPublisherDate = isNotPrefix + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), Filter.enumFilterItem.BY_READ_IT_AGAIN))) {
                    // Same encoding as byiGot: an inverted value of 1 is saved as -1.
                    currentFilter.byReadItAgain = Integer.parseInt(aFilterItem.itemSpinner.getSelectedItem().toString());
                    if (isNotPrefix.equals(Filter.NOT_PREFIX)) {
                        currentFilter.byReadItAgain = currentFilter.byReadItAgain * -1;
                    }
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "bySerie"))) {
                    currentFilter.bySerie = isNotPrefix + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byStorage"))) {
                    currentFilter.byStorage = isNotPrefix + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), Filter.enumFilterItem.BY_SUBJECT))) {
                    currentFilter.bySubject = isNotPrefix + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byTitle"))) {
                    currentFilter.byTitle = isNotPrefix + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), Filter.enumFilterItem.BY_USER))) {
                    currentFilter.byUser = isNotPrefix + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
                if (aFilterItem.itemName.equals(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byPretNom"))) {
                    currentFilter.byPretNom = isNotPrefix + aFilterItem.itemSpinner.getSelectedItem().toString();
                }
            }
        }
        // Saving happens only after every row has been written; setting actionDone then makes
        // finishActivity report RESULT_OK.
        currentFilter.Save(getApplicationContext());
        actionDone = true;
        finishActivity();
    }

    /**
     * Turns a stored numeric criterion back into spinner text: a negative value gets
     * Filter.NOT_PREFIX, which addFilterItem strips again and shows as a checked box, and
     * Filter.notValue gives the plain code.
     */
    private String numericValue(int stored) {
        return (stored < 0 ? Filter.NOT_PREFIX : "") + Filter.notValue(stored);
    }

    private void fillForm() {
        // Adds one row per criterion that has a value, always in this fixed order whatever order
        // the rows were created in. Text criteria count as set when non-null and non-empty,
        // numeric ones when not -1.
        if (currentFilter.byAnnotation != null && currentFilter.byAnnotation.length() > 0) {
            addFilterItem(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byAnnotation"), currentFilter.byAnnotation);
        }
        if (currentFilter.byAuthor != null && currentFilter.byAuthor.length() > 0) {
            addFilterItem(Filter.enumFilterItem.GetStringValue(getApplicationContext(), Filter.enumFilterItem.BY_AUTHOR), currentFilter.byAuthor);
        }
        if (currentFilter.byDateCreation != null && currentFilter.byDateCreation.length() > 0) {
            addFilterItem(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byDateCreation"), currentFilter.byDateCreation);
        }
        // -1 marks an unset numeric criterion.
        if (currentFilter.byFormat != -1) {
            String formatValue = null;
            // notValue recovers the plain format code whether or not the stored value was
            // inverted, so it can be compared with 1, 2 and 3.
            int format = Filter.notValue(currentFilter.byFormat);
            if (format == 1) {
                formatValue = getString(R.string.format_papier);
            } else if (format == 2) {
                formatValue = getString(R.string.format_numerique);
            } else if (format == 3) {
                formatValue = getString(R.string.format_papier_et_numerique);
            }
            if (formatValue != null && currentFilter.byFormat < 0) {
                formatValue = Filter.NOT_PREFIX + formatValue;
            }
            // A code outside 1 to 3 leaves formatValue null, so the row is added like a new one,
            // with the first format selected and its first spinner event rebuilding the title.
            addFilterItem(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byFormat"), formatValue);
        }
        // numericValue turns the stored number into text, such as "11" or "NOT 11", so setAdapter
        // can match it against the flag items' toString.
        if (currentFilter.byiGot != -1) {
            addFilterItem(Filter.enumFilterItem.GetStringValue(getApplicationContext(), Filter.enumFilterItem.BY_IGOT), numericValue(currentFilter.byiGot));
        }
        if (currentFilter.byImportation != null && currentFilter.byImportation.length() > 0) {
            addFilterItem(Filter.enumFilterItem.GetStringValue(getApplicationContext(), Filter.enumFilterItem.BY_IMPORTATION), currentFilter.byImportation);
        }
        if (currentFilter.byNote != -1) {
            addFilterItem(Filter.enumFilterItem.GetStringValue(getApplicationContext(), Filter.enumFilterItem.BY_NOTE), numericValue(currentFilter.byNote));
        }
        if (currentFilter.byPublisher != null && currentFilter.byPublisher.length() > 0) {
            addFilterItem(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byPublisher"), currentFilter.byPublisher);
        }
        if (currentFilter.byPublisherDate != null && currentFilter.byPublisherDate.length() > 0) {
            addFilterItem(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byPublishedDate"), currentFilter.byPublisherDate);
        }
        if (currentFilter.byReadItAgain != -1) {
            addFilterItem(Filter.enumFilterItem.GetStringValue(getApplicationContext(), Filter.enumFilterItem.BY_READ_IT_AGAIN), numericValue(currentFilter.byReadItAgain));
        }
        if (currentFilter.bySerie != null && currentFilter.bySerie.length() > 0) {
            addFilterItem(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "bySerie"), currentFilter.bySerie);
        }
        if (currentFilter.byStorage != null && currentFilter.byStorage.length() > 0) {
            addFilterItem(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byStorage"), currentFilter.byStorage);
        }
        if (currentFilter.bySubject != null && currentFilter.bySubject.length() > 0) {
            addFilterItem(Filter.enumFilterItem.GetStringValue(getApplicationContext(), Filter.enumFilterItem.BY_SUBJECT), currentFilter.bySubject);
        }
        if (currentFilter.byTitle != null && currentFilter.byTitle.length() > 0) {
            addFilterItem(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byTitle"), currentFilter.byTitle);
        }
        if (currentFilter.byUser != null && currentFilter.byUser.length() > 0) {
            addFilterItem(Filter.enumFilterItem.GetStringValue(getApplicationContext(), Filter.enumFilterItem.BY_USER), currentFilter.byUser);
        }
        if (currentFilter.byPretNom != null && currentFilter.byPretNom.length() > 0) {
            addFilterItem(Filter.enumFilterItem.GetStringValue(getApplicationContext(), "byPretNom"), currentFilter.byPretNom);
        }
        // Set last because a restored NOT row can rebuild the title while the rows are being
        // added; this puts the stored name back.
        filterName.setText(currentFilter.Name);
    }

    /**
     * One criterion row: its label, value spinner, inverse checkbox, clear icon and separator,
     * plus the display name used to match it to a Filter field.
     */
    class filterItem {
        /**
         * Unique within the screen, taken from filterItemId, and also the id of this row's Delete
         * item in the context menu.
         */
        int id;
        TextView itemLabel;
        Spinner itemSpinner;
        String itemName;
        String itemValue;
        CheckBox itemCheckbox;
        boolean isNotFilter;
        View separator;
        ImageView itemDelete;
    }

}
