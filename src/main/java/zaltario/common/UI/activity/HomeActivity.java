/*
 * Runs the home screen of a book library: a navigation drawer, a list or grid fragment of books,
 * an optional detail pane, and the routing of every result coming back from activities it
 * launches. onCreate runs one-off startup tasks before onStart measures the screen and has
 * changeView build the book fragment, which search, sorting and imports then reach through the
 * shared currentBookListFragment field. showViewBook and hideViewBook set showViewBookInFragment
 * and currentSelectedBook, which the options menu reads when it is rebuilt. Each request code
 * passed to startActivityForResult picks one branch of onActivityResult, so codes and branches
 * must stay paired.
 */
package zaltario.common.UI.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.UI.Components.Panel;
import zaltario.common.UI.fragment.BookGridFragment;
import zaltario.common.UI.fragment.BookListFragment;
import zaltario.common.UI.fragment.BookViewFragment;
import zaltario.common.UI.fragment.GenericBookListFragment;
import zaltario.common.UI.fragment.HomeQuickActionMenuFragment;
import zaltario.common.app.BibliothequeApplication;
import zaltario.common.constant.Navigation;
import zaltario.common.database.DbManager;
import zaltario.common.database.DbQuery;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;
import zaltario.common.entity.BooksImport;
import zaltario.common.entity.CoverManager;
import zaltario.common.entity.CustomFilter;
import zaltario.common.entity.Filter;
import zaltario.common.entity.IHelpView;
import zaltario.common.entity.ImportResult;
import zaltario.common.entity.Sort;
import zaltario.common.entity.Subject;
import zaltario.common.entity.Utils;
import zaltario.common.entity.biblioTekSharePrefences;
import zaltario.common.utilities.BillingFeature;
import zaltario.common.utilities.DialogHelper;
import zaltario.common.utilities.HelpViewer;
import zaltario.common.utilities.RunOnceGenerateSortName;

@SuppressLint("SdCardPath")
public class HomeActivity extends ActionBarActivity implements IHelpView {
    static final String BOOK_LIST_FRAGMENT = "bookList";
    /**
     * Menu item ids; MENU_ITEM_SETTINGS and MENU_ITEM_SEARCH also serve as request codes, and
     * onActivityResult treats a MENU_ITEM_SEARCH result as the ISBN of a single scanned book, not
     * as a text search.
     */
    static final int MENU_ITEM_HELP = 10;
    static final int MENU_ITEM_SETTINGS = 20;
    static final int MENU_ITEM_ABOUT = 30;
    static final int MENU_ITEM_SEARCH = 40;
    /**
     * Request code for opening BookViewActivity as a full screen, the path taken when the layout
     * has no detail pane.
     */
    protected static final int SHOW_VIEWBOOK = 3;
    /**
     * Request code for adding a book through the editor or a one-shot scan; a RESULT_OK under this
     * code forces the book fragment to be rebuilt.
     */
    final static int ACTION_LAUNCH_SCAN = 10;
    /**
     * Request code for the migration activity; its result intent goes straight to importBooks.
     */
    private static final int CALLING_CODE = 1972;
    /**
     * Action string used both to test whether a migration activity can be resolved and to launch
     * it.
     */
    private static final String migrationIntent = "com.valvatia.zaltaRio.MIGRATION";
    /**
     * Same object as this, kept for the anonymous AsyncTasks that build dialogs and toasts from
     * their callbacks.
     */
    Activity currentActivity;
    /**
     * Progress dialog shown by launchMigrateFromLite and dismissed by the task in importBooks, so
     * importBooks expects launchMigrateFromLite to have set it first.
     */
    ProgressDialog waitImport;
    /**
     * Fragment currently shown in contentFragment; null until the first changeView call, which
     * onStart makes, and replaced on every rebuild, so callers must read it fresh each time rather
     * than keep a copy.
     */
    GenericBookListFragment currentBookListFragment;
    ActionBarDrawerToggle actionBarDrawerToggle;
    Filter currentFilter;
    /**
     * Last sort chosen through applySort.
     */
    Sort currentSort;
    HomeQuickActionMenuFragment quickActionMenuLayout;
    Panel quickActionPanel;
    boolean quickActionMenuIsVisible = true;
    /**
     * True only while the detail pane shows a book; onCreateOptionsMenu adds delete and edit
     * entries when it is set.
     */
    boolean showViewBookInFragment = false;
    /**
     * Book shown in the detail pane, which the edit and delete menu items act on; reset to null by
     * hideViewBook.
     */
    Book currentSelectedBook = null;
    private DrawerLayout drawerLayout;
    TextView toggleViewMode;
    /**
     * Checked by proposeImportExamples before it offers sample books; cleared when the user
     * accepts the migration.
     */
    boolean proposeAddExample = true;
    /**
     * Both stay -1 until measureScreen runs in onStart; showViewBook subtracts a fixed width from
     * screenWidth.
     */
    int screenWidth = -1;
    int screenHeight = -1;
    // FTS
    private SearchDialogActivity.SearchDialogResult searchHandler = new SearchDialogActivity.SearchDialogResult() {
        @Override
        public void getResult(String term, Boolean withDescription) {
            // The term is spliced into SQL string literals below, so it passes through
            // Utils.PrepareForSQL first.
            term = Utils.PrepareForSQL(term);
            // For the term king the clause reads title like '%king%' OR proxyAuthors like '%king%'
            // OR isbn like '%king%' OR summary like '%king%' followed by the full-text part.
            String whereClause = "title like '%" + term + "%' " + "OR proxyAuthors like '%" + term + "%' "
                    + "OR isbn like '%" + term + "%' " + "OR summary like '%" + term + "%' ";
            // The trailing star makes the full-text match a prefix query, so king also matches
            // kingdom; only books already written to the index by saveFTSData can match this
            // branch.
            whereClause += "OR id in (Select rowid from SEARCH_BOOK where SEARCH_BOOK match '" + term + "*')";
            Log.d("Home", whereClause);
            CustomFilter customFilter = new CustomFilter(getApplicationContext());
            customFilter.setCustomFilter(whereClause);
            // The filter goes to whichever fragment is current when the dialog answers, which is
            // why changeView must already have built one.
            currentBookListFragment.setCurrentFilter(customFilter);
        }
    };

    /**
     * Tells the help viewer to show the home screen's help page.
     */
    @Override
    public int getHelpViewId() {
        return HelpViewer.HOME_HELP;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        setContentView(R.layout.layout_home);
        // Opens a writable handle at DbManager.LAST_VERSION and closes it at once, before any of
        // the book counts below are read.
        new DbQuery(this, DbManager.LAST_VERSION).GetDbW().close();

        // A book table larger than the full-text table means some books are missing from the
        // index; for example, 120 books against 100 indexed rows starts a background rewrite of
        // all 120 rows, not only the missing 20.
        if (Book.Size(this) > Book.FTSSize(this)) {
            populateFtsBookTable();
        }

        // ***************** GESTION ACHAT INTEGRES *******************
        BillingFeature billing = new BillingFeature(this);
        // Started before the drawer entries are coloured further down.
        billing.checkBilling();
        // ************************************************************
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        toggleViewMode = (TextView) findViewById(R.id.menu_toggleViewMode);
        // Sets the drawer entry label to the mode the user would switch to.
        toggleViewMode();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // Links the drawer to the action bar home icon; both overrides only defer to the
        // superclass.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_menu_white,
                R.string.menu, R.string.menu) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        
        // Without this listener the toggle icon would not follow the drawer opening and closing.
        drawerLayout.setDrawerListener(actionBarDrawerToggle);

        // LAST VERSION
        if (biblioTekSharePrefences.getMagicNumber(this) == -1) {
            int updateCompensation = 0;
            try {
                if (Book.Size(this) > 1) {
                    updateCompensation++;
                }

                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                biblioTekSharePrefences.setMagicNumber(this, pinfo.versionCode - updateCompensation);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        quickActionMenuLayout = (HomeQuickActionMenuFragment) getFragmentManager().findFragmentById(
                R.id.layout_home__quickActionMenu);
        quickActionPanel = (Panel) findViewById(R.id.layout_home_quickActionPanelFragment);

        // /FOR IMPORT FROM LITE
        if (BibliothequeApplication.getInstance().isDeluxeVersion() && biblioTekSharePrefences.GetNeedMigrateFromLite(this)
                && isLiteInstalled()) {
            biblioTekSharePrefences.SetNeedMigrateFromLite(this, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.lite_detected));
            builder.setMessage(getString(R.string.voulez_vous_importter_toutes_les_donnes_de_la_version_lite));
            builder.setNegativeButton(getString(R.string.non), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    proposeImportExamples();
                }
            });
            builder.setPositiveButton(getString(R.string.oui), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    proposeAddExample = false;
                    launchMigrateFromLite();
                }
            }).show();
        } else {
            proposeImportExamples();
        }

        // RUNTIME MISC
        if (biblioTekSharePrefences.GetNeedUpdateSortName(getApplicationContext())) {
            RunOnceGenerateSortName migrateFromV1 = new RunOnceGenerateSortName(this,
                    android.R.style.Theme_Holo_Dialog);
            migrateFromV1.setMessage(getString(R.string.veuillez_patienter_durant_la_maj));
            migrateFromV1.execute((Void) null);
            biblioTekSharePrefences.setUpdateSortName(getApplicationContext(), false);
        }

        // MASTER DETAILS MODE OR NOT
        View fragment = findViewById(R.id.layout_home__detailFragment);
        if (fragment != null) {
            fragment.setVisibility(View.GONE);
        }

        // Metrics
        try {
            long nbBooks = Book.Size(this);
            String customEventLabel = "books_" + computeSizeForAnalytics(nbBooks);
            BibliothequeApplication.sendDataDetails("HomeActivity", "TotalBooks", Book.Size(this));
            BibliothequeApplication.sendDataDetails("HomeActivity", customEventLabel, 1L);
        } catch (Exception e) {
        }

        // Grey out the menu entries whose pack has not been bought
        TextView manageSort = (TextView) findViewById(R.id.menu_gerer_tri);
        TextView manageFilter = (TextView) findViewById(R.id.menu_manageFilter);
        TextView scanMultiple = (TextView) findViewById(R.id.menu_addScanMultiple);
        TextView menuImport = (TextView) findViewById(R.id.menu_import);
        TextView menuExport = (TextView) findViewById(R.id.menu_export);
        TextView ImportExport = (TextView) findViewById(R.id.menu_import_export_autres);
        TextView synchroDrive = (TextView) findViewById(R.id.menu_drive);

        int textColor;
        // Sorting and filtering share one pack; the multi pack then covers multiple scan, import,
        // export and the other import-export entry, and the synchro pack covers the drive entry.
        textColor = BillingFeature.canAccessFiltersAndSortsFeature(this) ? android.graphics.Color.WHITE : android.graphics.Color.GRAY;
        
        manageSort.setTextColor(textColor);
        manageFilter.setTextColor(textColor);
        textColor = BillingFeature.canAccessMultiFeature(this) ? android.graphics.Color.WHITE : android.graphics.Color.GRAY;
        scanMultiple.setTextColor(textColor);
        menuImport.setTextColor(textColor);
        menuExport.setTextColor(textColor);
        ImportExport.setTextColor(textColor);
        textColor = BillingFeature.canAccessSynchroFeature(this) ? android.graphics.Color.WHITE : android.graphics.Color.GRAY;
        synchroDrive.setTextColor(textColor);

    }

    /**
     * Maps a count to an analytics bucket. Each test is "less than" the next bound, so the upper
     * bounds are inclusive: 0 and 10 give 10_or_less, 11 gives 11_25, 250 gives 201_500, 6000
     * gives 4001_6000, and 6001 or more gives more_than_6000.
     */
    private String computeSizeForAnalytics(long size) {
        return size < 11 ? "10_or_less" : size < 26 ? "11_25" : size < 51 ? "26_50" : size < 101 ? "51_100" : size < 201 ? "101_200"
                : size < 501 ? "201_500" : size < 1001 ? "501_1000" : size < 2001 ? "1001_2000" : size < 3001 ? "2001_3000" : size < 4001 ? "3001_4000"
                        : size < 6001 ? "4001_6000" : "more_than_6000";

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle after the drawer state has been restored, so the icon matches an open
        // or closed drawer.
        actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The toggle keeps its own resources and must be told about configuration changes to
        // redraw correctly.
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Offers sample books only when the flag allows it and the Book table has no rows. On Yes a
     * background task imports a French CSV or seven built-in English books, then refreshes the
     * full-text index.
     */
    private void proposeImportExamples() {
        if (proposeAddExample && DbQuery.getCountForTable("Book", this) == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.voulez_vous_ajouter_exemple));
            builder.setMessage(getString(R.string.voulez_vous_ajouter_des_livres_en_exemple));
            builder.setCancelable(true);
            builder.setNegativeButton(getString(R.string.non), null);
            builder.setPositiveButton(getString(R.string.oui), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // IMPORT EXEMPLE DATA
                    new AsyncTask<Void, Void, Void>() {

                        ProgressDialog loading;
                        // Holds the stored last-modified time across the import so the sample
                        // books do not count as a user change.
                        long lastModifiedTime = -1;
                        String messageFin = getString(R.string.termine);

                        @Override
                        public final void onPreExecute() {
                            // Read on the UI thread before the import writes anything.
                            lastModifiedTime = biblioTekSharePrefences.getLastModifiedTime(HomeActivity.this);

                            loading = new ProgressDialog(currentActivity, android.R.style.Theme_Holo_Dialog);
                            String text = currentActivity.getString(R.string.veuillez_patienter);
                            loading.setMessage(text);
                            loading.show();
                        }

                        @Override
                        public final void onPostExecute(final Void y) {
                            // Puts back the value read in onPreExecute, overwriting whatever the
                            // saves during the import wrote.
                            biblioTekSharePrefences.setLastModifiedTime(HomeActivity.this, lastModifiedTime);
                            loading.dismiss();
                            // Rebinds the list so the newly imported books appear.
                            currentBookListFragment.setEntityAdapter();
                            Toast.makeText(currentActivity, messageFin, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        protected Void doInBackground(Void... arg0) {
                            // The test uses the locale's country, not its language: a French
                            // locale in France takes the CSV path, while French in Canada reports
                            // CAN and gets the English books.
                            if (getApplicationContext().getResources().getConfiguration().locale.getISO3Country().equals("FRA")) {
                                importExempleData("FR");
                            } else {
                                fillWithExampleBooksEN();
                            }
                            // The index refresh starts from the background thread once the import
                            // has finished writing books.
                            populateFtsBookTable();
                            return null;
                        }
                    }.execute((Void) null);

                    // Runs on the UI thread as soon as Yes is pressed, without waiting for the
                    // import; with false it only builds a fragment if none exists or the stored
                    // mode changed.
                    changeView(false);
                }
            });
            builder.show();
        }
    }

    /**
     * Shows a wait dialog and then asks the migration activity for its data; the answer arrives in
     * onActivityResult under CALLING_CODE, where importBooks dismisses the dialog.
     */
    private void launchMigrateFromLite() {
        waitImport = new ProgressDialog(currentActivity, android.R.style.Theme_Holo_Dialog);
        String text = currentActivity.getString(R.string.veuillez_patienter);
        waitImport.setMessage(text);
        waitImport.show();
        // récupération des livres de la version lite
        Intent migrateIntent = new Intent(HomeActivity.migrationIntent);
        // setup the data to pass to send to the other activity
        if (getPackageManager().resolveActivity(migrateIntent, 0) != null) {
            // Identifies the calling build to the migration activity.
            migrateIntent.putExtra("CallingDevice", "com.valvatia.zaltaRioDeluxe");
            startActivityForResult(migrateIntent, HomeActivity.CALLING_CODE);
        }
    }

    /**
     * True when some installed activity answers the migration action; used as the test for the
     * lite edition being present.
     */
    private boolean isLiteInstalled() {
        Intent migrateIntent = new Intent(HomeActivity.migrationIntent);
        return getPackageManager().resolveActivity(migrateIntent, 0) != null;
    }

    /**
     * Imports the CSV named by the FILE extra of the migration result, with .csv appended, so FILE
     * value books becomes books.csv. A null intent or missing extra imports nothing, yet
     * onPostExecute still refreshes the list and dismisses the wait dialog.
     */
    private void importBooks(final Intent fromIntent) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread after the import; refreshes the list before dismissing the
                // dialog from launchMigrateFromLite.
                currentBookListFragment.setEntityAdapter();
                waitImport.dismiss();
                Toast.makeText(HomeActivity.this, getString(R.string.importation_terminee), Toast.LENGTH_LONG).show();

            }

            @Override
            protected Void doInBackground(Void... arg0) {
                String trace = "";
                if (fromIntent != null && fromIntent.getExtras() != null && fromIntent.getExtras().containsKey("FILE")) {
                    String filename = fromIntent.getExtras().getString("FILE");

                    if (filename != null) {
                        BooksImport importer = new BooksImport();
                        // The fourth argument names the import; the result's book list gives the
                        // count written to the trace.
                        ImportResult result = importer.PrepareImport(HomeActivity.this, filename + ".csv",
                                getString(R.string.importation_des_donnes_free), false, false, false);
                        trace += "\n" + getString(R.string.nombre_livre_a_importer) + " : " + result.books.size();
                        // Writes the prepared books; PrepareImport must run first on the same
                        // importer.
                        importer.ExecuteImport(getApplicationContext());
                        trace += "..." + getString(R.string.ok) + "\n";
                    }
                }
                return null;
            }
        }.execute((Void) null);
    }

    /**
     * Builds seven sample books in one pattern: ISBN, title, summary, a single author, cover URL,
     * a cover path from CoverManager, then Save. It is called only from doInBackground, so cover
     * handling and saves run off the UI thread.
     */
    private void fillWithExampleBooksEN() {
        // Livre 1.
        CoverManager coverManager = new CoverManager(getApplicationContext());
        Book book1 = new Book(getApplicationContext());
        book1.isbn = "9780385349178";
        book1.title = "Things That Matter: Three Decades of Passions, Pastimes and Politics";
        book1.summary = "In this Amazon One-to-One, Charles Krauthammer and Dana Perino discuss Dr. "
                + "Krauthammer's new book Things That Matter: Three Decades of Passions, Pastimes, "
                + "and Politics. Charles Krauthammer is a Pulitzer Prize-winning syndicated columnist, "
                + "political commentator and physician. Dana Perino is a Former White House Press Secretary "
                + "who worked with President George W. Bush, contributor and co-host of The Five on FOX News. "
                + "She is a long-time friend and fan of Charles Krauthammer";
        ArrayList<Author> authorsBook1 = new ArrayList<Author>();
        Author author1 = new Author(getApplicationContext(), "Charles Krauthammer");
        authorsBook1.add(author1);
        book1.authors = authorsBook1;
        book1.CoverUrl = "http://ecx.images-amazon.com/images/I/51LMYkxEkLL._SY344_PJ.jpg";
        // The cover file is named after the ISBN, for example 9780385349178.png, so each sample
        // book gets its own file.
        book1.CoverPath = coverManager.ManageNewCoverFromUrl(book1.CoverUrl, book1.isbn + ".png");
        // Save receives the application context, so the book does not hold on to the activity.
        book1.Save(getApplicationContext());

        // Livre 2.
        Book book2 = new Book(getApplicationContext());
        book2.isbn = "9780062024060";
        book2.title = "Allegiant (Divergent)";
        book2.summary = "What if your whole world was a lie?"
                + "What if a single revelation -like a single choice- changed everything?"
                + "What if love and loyalty made you do things you never expected?"
                + "The explosive conclusion to Veronica Roth's #1 New York Times bestselling Divergent trilogy "
                + "reveals the secrets of the dystopian world that has captivated millions of readers in Divergent "
                + "and Insurgent.";
        ArrayList<Author> authorsBook2 = new ArrayList<Author>();
        Author author2 = new Author(getApplicationContext(), "Veronica Roth");
        authorsBook2.add(author2);
        book2.authors = authorsBook2;
        book2.CoverUrl = "http://ecx.images-amazon.com/images/I/51C4TVE-R2L._SY344_PJ.jpg";
        book2.CoverPath = coverManager.ManageNewCoverFromUrl(book2.CoverUrl, book2.isbn + ".png");
        book2.Save(getApplicationContext());

        // Livre 3.
        Book book3 = new Book(getApplicationContext());
        book3.isbn = "9780316055437";
        book3.title = "The Goldfinch";
        book3.summary = "Donna Tartt's latest novel clocks in at an unwieldy 784 pages. The story begins "
                + "with an explosion at the Metropolitan Museum that kills narrator Theo Decker's beloved "
                + "mother and results in his unlikely possession of a Dutch masterwork called The Goldfinch. "
                + "Shootouts, gangsters, pillowcases, storage lockers, and the black market for art all play "
                + "parts in the ensuing life of the painting in Theo's care. With the same flair for suspense "
                + "that made The Secret History (1992) such a masterpiece, The Goldfinch features the pulp of "
                + "a typical bildungsroman -Theo's dissolution into teenage delinquency and climb back out, "
                + "his passionate friendship with the very funny Boris, his obsession with Pippa (a girl he "
                + "first encounters minutes before the explosion)- but the painting is the novel's secret heart. "
                + "Theo's fate hinges on the painting, and both take on depth as it steers Theo's life. "
                + "Some sentences are clunky (suddenly and meanwhile abound), metaphors are repetitive "
                + "(Theo's mother is compared to birds three times in 10 pages), and plot points are overly "
                + "coincidental (as if inspired by TV), but there's a bewitching urgency to the narration "
                + "that's impossible to resist. Theo is magnetic, perhaps because of his well-meaning "
                + "criminality. The Goldfinch is a pleasure to read; with more economy to the brushstrokes, "
                + "it might have been great. Agent: Amanda Urban, ICM. (Oct. 22)";
        ArrayList<Author> authorsBook3 = new ArrayList<Author>();
        Author author3 = new Author(getApplicationContext(), "Donna Tartt");
        authorsBook3.add(author3);
        book3.authors = authorsBook3;
        book3.CoverUrl = "http://ecx.images-amazon.com/images/I/41kMZdwHgbL._SY344_PJ.jpg";
        book3.CoverPath = coverManager.ManageNewCoverFromUrl(book3.CoverUrl, book3.isbn + ".png");
        book3.Save(getApplicationContext());

        // Livre 4.
        Book book4 = new Book(getApplicationContext());
        book4.isbn = "9781476764597";
        book4.title = "Hyperbole and a Half: Unfortunate Situations, Flawed Coping Mechanisms, Mayhem, "
                + "and Other Things That Happened";
        book4.summary = "Every time Allie Brosh posts something new on her hugely popular blog Hyperbole "
                + "and a Half the internet rejoices. Touching, absurd, and darkly comic, Allie Brosh's "
                + "highly anticipated book Hyperbole and a Half showcases her unique voice, leaping wit, "
                + "and her ability to capture complex emotions with deceptively simple illustrations.";
        ArrayList<Author> authorsBook4 = new ArrayList<Author>();
        Author author4 = new Author(getApplicationContext(), "Allie Brosh");
        authorsBook4.add(author4);
        book4.authors = authorsBook4;
        book4.CoverUrl = "http://ecx.images-amazon.com/images/I/51hLEr6-SRL.jpg";
        book4.CoverPath = coverManager.ManageNewCoverFromUrl(book4.CoverUrl, book4.isbn + ".png");
        book4.Save(getApplicationContext());

        // Livre 5.
        Book book5 = new Book(getApplicationContext());
        book5.isbn = "9781250038821";
        book5.title = "Humans of New York";
        book5.summary = "In the summer of 2010, photographer Brandon Stanton set out on an ambitious project:"
                + " to single-handedly create a photographic census of New York City. "
                + " Armed with his camera, he began crisscrossing the city, covering thousands of miles on "
                + "foot, all in an attempt to capture New Yorkers and their stories.  The result of these "
                + "efforts was a vibrant blog he called 'Humans of New York,' in which his photos were "
                + "featured alongside quotes and anecdotes. ";
        ArrayList<Author> authorsBook5 = new ArrayList<Author>();
        Author author5 = new Author(getApplicationContext(), "Brandon Stanton");
        authorsBook5.add(author5);
        book5.authors = authorsBook5;
        book5.CoverUrl = "http://ecx.images-amazon.com/images/I/61MpZ9IjjuL._SX258_PJ.jpg";
        book5.CoverPath = coverManager.ManageNewCoverFromUrl(book5.CoverUrl, book5.isbn + ".png");
        book5.Save(getApplicationContext());

        // Livre 6.
        Book book6 = new Book(getApplicationContext());
        book6.isbn = "9781476727653";
        book6.title = "Doctor Sleep: A Novel";
        book6.summary = "On highways across America, a tribe of people called the True Knot travel in search of "
                + "sustenance. They look harmless -mostly old, lots of polyester, and married to their RVs. "
                + "But as Dan Torrance knows, and spunky twelve-year-old Abra Stone learns, the True Knot are "
                + "quasi-immortal, living off the steam that children with the shining produce when they are "
                + "slowly tortured to death. ";
        ArrayList<Author> authorsBook6 = new ArrayList<Author>();
        Author author6 = new Author(getApplicationContext(), "Stephen King");
        authorsBook6.add(author6);
        book6.authors = authorsBook6;
        book6.CoverUrl = "http://ecx.images-amazon.com/images/I/513Af1pjdGL.jpg";
        book6.CoverPath = coverManager.ManageNewCoverFromUrl(book6.CoverUrl, book6.isbn + ".png");
        book6.Save(getApplicationContext());

        // Livre 7.
        Book book7 = new Book(getApplicationContext());
        book7.isbn = "9780761177456";
        book7.title = "History Decoded: The 10 Greatest Conspiracies of All Time";
        book7.summary = "It's an irresistible combination: Brad Meltzer, a born storyteller, counting down the "
                + "world's most intriguing unsolved mysteries. And to make this richly illustrated book even "
                + "richer, each chapter invites the reader along for an interactive experience through the "
                + "addition of removable facsimile documents-the evidence! It's a treasure trove for conspiracy "
                + "buffs, a Griffin and Sabine for history lovers";
        ArrayList<Author> authorsBook7 = new ArrayList<Author>();
        Author author7 = new Author(getApplicationContext(), " Brad Meltzer");
        authorsBook7.add(author7);
        book7.authors = authorsBook7;
        book7.CoverUrl = "http://ecx.images-amazon.com/images/I/61fvYUr5HTL.jpg";
        book7.CoverPath = coverManager.ManageNewCoverFromUrl(book7.CoverUrl, book7.isbn + ".png");
        book7.Save(getApplicationContext());
    }

    /**
     * Imports the bundled CSV for a language; only FR sets a file name and import name, and FR is
     * the only value proposeImportExamples passes in.
     */
    private void importExempleData(String lang) {
        BooksImport importer = new BooksImport();
        String Filename = null;
        String name = null;
        if (lang.equals("FR")) {
            Filename = "datafr.csv";
            name = "Exemples";
        }
        // The last flag is true here and false in importBooks; both calls must run PrepareImport
        // before ExecuteImport.
        importer.PrepareImport(this, Filename, name, false, false, true);
        importer.ExecuteImport(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Measures the screen before anything can open the detail pane, then builds the book fragment
     * on first start or after the stored view mode changed elsewhere.
     */
    @Override
    public void onStart() {
        super.onStart();
        BibliothequeApplication.sendHit("HomeActivity");
        measureScreen();
        changeView(false);
    }

    /**
     * The drawer toggle sees the item first so a tap on the home icon opens or closes the drawer;
     * everything else is matched by item id, and unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean toReturn = false;

        if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
            toReturn = true;
        } else {
            switch (item.getItemId()) {

                case android.R.id.home:
                    toReturn = true;
                    break;
                case MENU_ITEM_SETTINGS:
                    Intent settingsIntent = new Intent(this, PreferencesActivity.class);
                    startActivity(settingsIntent);
                    toReturn = true;
                    break;
                case MENU_ITEM_ABOUT:
                    // The about id dumps the database file through Utils rather than opening an
                    // about screen.
                    Utils.dumpDBFile(getApplicationContext());
                    toReturn = true;
                    break;
                case MENU_ITEM_SEARCH:
                    // If the full-text table is behind, every book is reindexed under a progress
                    // dialog and the search dialog opens only afterwards, so searches never run
                    // against a half-built index from this path.
                    if (Book.Size(this) > Book.FTSSize(this)) {
                        // Build the missing full-text index before searching
                        new AsyncTask<Void, Void, Void>() {
                            ProgressDialog progress;

                            @Override
                            protected void onPreExecute() {
                                progress = new ProgressDialog(HomeActivity.this);
                                progress.setTitle(R.string.veuillez_patienter);
                                progress.setMessage(getString(R.string.veuillez_patienter_pendant_la_construction));
                                progress.setIndeterminate(true);
                                progress.show();
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                progress.dismiss();
                                launchSearchDialog();
                            }

                            @Override
                            protected Void doInBackground(Void... arg0) {
                                // Null filter and sort with the last flag true load every book;
                                // the same loop appears in populateFtsBookTable without the
                                // dialog.
                                ArrayList<Book> allBooks = Book.GetByFilterOptimise(HomeActivity.this, null, null, true);
                                for (Book book : allBooks) {
                                    book.saveFTSData(HomeActivity.this);
                                }
                                return null;
                            }
                        }.execute((Void) null);
                    } else {
                        launchSearchDialog();
                    }
                    toReturn = true;
                    break;
                // Opens the editor for the book in the detail pane; the MENU_ITEM_EDIT branch of
                // onActivityResult then shows that book again with its changes.
                case Navigation.MENU_ITEM_EDIT:
                    if (currentSelectedBook != null) {
                        Intent intent = new Intent(this, BookEditActivity.class);
                        intent.putExtra("idBook", currentSelectedBook.id);
                        startActivityForResult(intent, Navigation.MENU_ITEM_EDIT);
                    }

                    toReturn = true;
                    break;
                case Navigation.MENU_ITEM_DELETE:
                    if (currentSelectedBook != null) {
                        // Reloads the book by id so the delete helper works on a fresh copy from
                        // the database.
                        Book currentBook = new Book(this, currentSelectedBook.id);
                        DialogHelper
                                .getDeleteConfirmationAlertDialog(
                                        this,
                                        getString(R.string.supprimer),
                                        getString(R.string.voulez_vous_supprimer_le_livre),
                                        getString(R.string.oui),
                                        getString(R.string.non),
                                        currentBook,
                                        new DialogHelper.PostAction() {

                                            @Override
                                            public void execute() {
                                                // After the deletion the list is rebuilt by force
                                                // and the detail pane closed, which also clears
                                                // currentSelectedBook and the menu entries.
                                                changeView(true);
                                                hideViewBook();
                                            }
                                        }).show();
                    }
                    toReturn = true;
                    break;
                default:
                    toReturn = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return toReturn;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Search is always on the bar and settings when there is room; each group id equals its
        // item id.
        menu.add(MENU_ITEM_SEARCH, MENU_ITEM_SEARCH, 1, "Search").setIcon(R.drawable.ic_search_white)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.FIRST, MENU_ITEM_SETTINGS, 2, getString(R.string.preference))
                .setIcon(R.drawable.ic_settings_white).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Delete, a separator and edit are added only while a book is in the detail pane;
        // showViewBook and hideViewBook call invalidateOptionsMenu so this runs again when that
        // changes.
        if (showViewBookInFragment) {
            menu.add(Navigation.MENU_ITEM_DELETE, Navigation.MENU_ITEM_DELETE, 3, "Delete").setIcon(R.drawable.ic_delete_white)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem separator1 = menu.add(0, 0, 0, "");
            separator1.setIcon(R.drawable.separator);
            separator1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Disabled so a tap on the separator does nothing; it only draws its icon.
            separator1.setEnabled(false);
            menu.add(Navigation.MENU_ITEM_EDIT, Navigation.MENU_ITEM_EDIT, 4, "OK").setIcon(R.drawable.edit_white)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        }
        return true;
    }

    /**
     * Each request code is tested in a separate if, not an else chain, so a code appearing in two
     * tests would run both branches.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Utils.Debug("HomeActivity", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CALLING_CODE) {
            // Runs for every result under this code, including a cancelled one, because
            // importBooks accepts a null intent.
            importBooks(data);
        }

        // Settings, filter and author screens may change the view mode or shown data, so the
        // fragment is rebuilt only if the mode actually differs or none exists.
        if (requestCode == MENU_ITEM_SETTINGS || requestCode == Navigation.VIEW_FILTERS
                || requestCode == Navigation.EDIT_AUTHOR) {
            changeView(false);
        }

        if (requestCode == Navigation.MENU_ITEM_EDIT) {
            // Shows again the book that was being edited, using the selection kept before the
            // editor opened.
            showViewBook(currentSelectedBook);
        }

        // This code is the single-scan request from the drawer: the scanned ISBN in the Content
        // extra seeds a new book that opens in the editor with the ForScan option.
        if (requestCode == MENU_ITEM_SEARCH) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.getExtras() != null && data.getExtras().containsKey("Content")) {
                    String isbn = data.getExtras().getString("Content");
                    Book newBook = new Book(this);
                    newBook.isbn = isbn;
                    launchEditBook(newBook, "ForScan");

                }
            }
        }
        if (requestCode == Navigation.SCAN_MULTIPLE_BOOK && data != null && data.getExtras() != null
                && data.getExtras().getString("Content") != null) {

            // The multiple-scan result is one string of ISBNs joined by semicolons; String.split
            // drops trailing empty parts, so 978A;978B; gives two entries, while 978A;;978B gives
            // three with one empty.
            final String[] isbnArray = data.getExtras().getString("Content").split(";");

            new AsyncTask<Void, Void, Void>() {
                ProgressDialog loading;
                String messageFin = "";

                @Override
                public final void onPreExecute() {
                    loading = new ProgressDialog(currentActivity, android.R.style.Theme_Holo_Dialog);
                    String text = currentActivity.getString(R.string.recuperation_des_livres_scannes);
                    loading.setMessage(text);
                    loading.show();
                }

                @Override
                public final void onPostExecute(final Void y) {
                    // The dialog may already be gone, so it is dismissed only if still showing.
                    if (loading.isShowing()) {
                        loading.dismiss();
                    }

                    loading = null;

                    currentBookListFragment.setEntityAdapter();

                    Toast.makeText(currentActivity, messageFin, Toast.LENGTH_LONG).show();
                }

                @Override
                protected Void doInBackground(Void... arg0) {
                    // Each non-empty ISBN is looked up, saved and its title appended to the
                    // summary; the count at the end is the length of the split array, so the
                    // 978A;;978B case reports 3 while saving 2.
                    messageFin = getString(R.string.liste_des_livres_trouves) + " : \n";
                    for (String ISBN : isbnArray) {

                        if (ISBN != null && ISBN.length() > 0) {
                            Book aBook = Book.getFromIsbn(ISBN, getApplicationContext());
                            aBook.Save(getApplicationContext());
                            messageFin = messageFin + aBook.title + "\n";
                        }
                    }
                    messageFin = messageFin + "\n\n(" + isbnArray.length + " " + getString(R.string.livres) + ")";

                    return null;
                }
            }.execute((Void) null);

        }
        // A successful add from the editor or a one-shot scan forces a rebuild so the new book
        // shows.
        if (requestCode == ACTION_LAUNCH_SCAN) {
            if (resultCode == Activity.RESULT_OK) {
                changeView(true);
            }
        }
    }

    /**
     * Stores the display size in pixels in screenWidth and screenHeight; API 13 and later use
     * Display.getSize, older versions the deprecated getters.
     */
    @SuppressLint("NewApi")
    private void measureScreen() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            // noinspection deprecation
            screenWidth = display.getWidth();
            // noinspection deprecation
            screenHeight = display.getHeight();
        }
    }

    /**
     * Opens the search dialog wired to searchHandler, which installs the resulting filter.
     */
    private void launchSearchDialog() {
        SearchDialogActivity search = new SearchDialogActivity(this, searchHandler);
        search.show();
    }

    // Master Details Flow
    @SuppressLint("NewApi")
    public void showViewBook(final Book aBook) {
        View fragment = findViewById(R.id.layout_home__detailFragment);
        if (fragment != null) {
            fragment.setVisibility(View.VISIBLE);

            showViewBookInFragment = true;
            currentSelectedBook = aBook;

            View main = findViewById(R.id.contentFragment);
            // Leaves a fixed 350 pixels for the detail pane: a 1280-pixel-wide screen gives the
            // list 930. It relies on screenWidth measured in onStart.
            int mainWidth = screenWidth - 350;
            main.setLayoutParams(new RelativeLayout.LayoutParams(mainWidth, RelativeLayout.LayoutParams.MATCH_PARENT));
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            BookViewFragment viewBook = new BookViewFragment();
            viewBook.showCloseBtn(true);
            viewBook.setCurrentBook(getApplicationContext(), aBook.id);
            // Replace swaps out any book already shown, so only one detail fragment sits in the
            // pane.
            fragmentTransaction.replace(R.id.layout_home__detailFragment, viewBook);

            fragmentTransaction.commit();

            // Rebuilds the options menu so delete and edit appear now that showViewBookInFragment
            // is true.
            invalidateOptionsMenu();

        } else {
            showViewBookInFragment = false;
            Intent intent = new Intent(this, BookViewActivity.class);
            if (aBook != null) {
                intent.putExtra("idBook", aBook.id);
            }

            startActivityForResult(intent, SHOW_VIEWBOOK);
        }
    }

    @SuppressLint("NewApi")
    public void hideViewBook() {
        View fragment = findViewById(R.id.layout_home__detailFragment);
        if (fragment != null) {
            fragment.setVisibility(View.GONE);
            showViewBookInFragment = false;
            currentSelectedBook = null;

            View main = findViewById(R.id.contentFragment);
            main.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            invalidateOptionsMenu();
        }
    }

    /**
     * Rebuilds the book fragment when forced, when none exists, or when the fragment's mode
     * differs from the stored view mode; otherwise it keeps the current one, so calls with false
     * are cheap.
     */
    public void changeView(boolean forceRefresh) {
        Utils.Debug("HomeActivity", "ChangeView est executé");
        // Donc si la vue est différente ou force, on fait
        // les changements.
        if (forceRefresh || currentBookListFragment == null || currentBookListFragment.getCurrentMode() != biblioTekSharePrefences.GetViewMode(this)) {
            if (biblioTekSharePrefences.GetViewMode(this) == Navigation.VIEW_MODE_LIST) {
                currentBookListFragment = new BookListFragment();
            } else {
                currentBookListFragment = new BookGridFragment();
            }
            // Back-reference the fragment uses to reach this activity, set before the transaction
            // is committed.
            currentBookListFragment.homeActivity = this;

            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.contentFragment, currentBookListFragment);
            // commit only schedules the transaction, so the quick action menu and panel assigned
            // below still reach the fragment before it is attached.
            transaction.commit();

            currentBookListFragment.quickActionMenu = quickActionMenuLayout;

            currentBookListFragment.setPanel(quickActionPanel);
        }
    }

    /**
     * Keeps the chosen sort, applies it to the current fragment and confirms its name in a short
     * toast; the fragment must exist.
     */
    public void applySort(Sort aSort) {
        currentSort = aSort;
        currentBookListFragment.setCurrentSort(aSort);
        Toast.makeText(this, getString(R.string.trier_par) + " " + aSort.Name, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts a one-shot scan under ACTION_LAUNCH_SCAN, so a RESULT_OK forces a rebuild; the
     * drawer's own scan entry uses MENU_ITEM_SEARCH instead and opens the editor with the scanned
     * ISBN.
     */
    public void manageScanActivity() {
        Intent intent = new Intent(this, ScanActivity.class);
        intent.putExtra("forOneLaunch", true);
        startActivityForResult(intent, ACTION_LAUNCH_SCAN);
    }

    /**
     * Opens the editor under SHOW_EDITBOOK, adding the book id and ISBN only for a non-null book
     * and the option string only when given.
     */
    private void launchEditBook(final Book aBook, final String optionInfo) {
        Intent intent = new Intent(this, BookEditActivity.class);
        if (aBook != null) {
            intent.putExtra("idBook", aBook.id);
            intent.putExtra("isbn", aBook.isbn);
        }
        if (optionInfo != null) {
            intent.putExtra("OptionInfo", optionInfo);
        }
        startActivityForResult(intent, Navigation.SHOW_EDITBOOK);
    }

    /**
     * The label names the other mode: list mode offers the cover view and cover mode offers the
     * list.
     */
    private void toggleViewMode() {
        if (biblioTekSharePrefences.GetViewMode(this) == Navigation.VIEW_MODE_LIST) {
            toggleViewMode.setText(getString(R.string.passer_en_mode_couverture));
        } else {
            toggleViewMode.setText(getString(R.string.passer_en_mode_list));
        }
    }

    /**
     * Handles taps on the drawer entries by view id. Paid entries open their screen only when the
     * matching pack is unlocked, otherwise a dialog names the pack to buy. The drawer closes after
     * every tap, including ids not handled here.
     */
    public void onDrawerMenuItemClick(View view) {
        final int id = view.getId();
        if (id == R.id.menu_toggleViewMode) {
            // Flips the stored mode, relabels the entry and forces a rebuild, because changeView
            // alone would rebuild only on a mode mismatch.
            if (biblioTekSharePrefences.GetViewMode(this) == Navigation.VIEW_MODE_LIST) {
                biblioTekSharePrefences.SetViewMode(this, Navigation.VIEW_MODE_GRID);
            } else {
                biblioTekSharePrefences.SetViewMode(this, Navigation.VIEW_MODE_LIST);
            }
            toggleViewMode();
            changeView(true);

        } else if (id == R.id.menu_drive) {
            if (BillingFeature.canAccessSynchroFeature(this)) {
                Intent i = new Intent(this, SynchronizationActivity.class);
                startActivity(i);
            } else {
                BillingFeature.showNeedToPay(this,
                        getString(R.string.cette_fonctionnalite_demande_le_pack) + " " + getString(R.string.packsynchro01_Name)).show();
            }
        } else if (id == R.id.menu_gerer_tri) {
            if (BillingFeature.canAccessFiltersAndSortsFeature(this)) {
                Intent i = new Intent(this, SortListActivity.class);
                startActivityForResult(i, Navigation.MANAGE_SORT);
            } else {
                BillingFeature.showNeedToPay(this,
                        getString(R.string.cette_fonctionnalite_demande_le_pack) + " " + getString(R.string.packfilterandsort01_Name)).show();
            }
        } else if (id == R.id.menu_manageFilter) {
            if (BillingFeature.canAccessFiltersAndSortsFeature(this)) {
                Intent i = new Intent(this, FilterListActivity.class);
                startActivityForResult(i, Navigation.VIEW_FILTERS);
            } else {
                BillingFeature.showNeedToPay(this,
                        getString(R.string.cette_fonctionnalite_demande_le_pack) + " " + getString(R.string.packfilterandsort01_Name)).show();
            }

        } else if (id == R.id.menu_addBook) {
            Intent intent = new Intent(this, BookEditActivity.class);
            // Shares the add request code, so saving a new book forces a list rebuild.
            startActivityForResult(intent, ACTION_LAUNCH_SCAN);
        } else if (id == R.id.menu_addScan) {
            Intent intent = new Intent(this, ScanActivity.class);
            intent.putExtra("forOneLaunch", true);
            // Uses MENU_ITEM_SEARCH as its request code so the scanned ISBN comes back through the
            // branch that opens the editor.
            startActivityForResult(intent, MENU_ITEM_SEARCH);

        } else if (id == R.id.menu_addScanMultiple) {

            if (BillingFeature.canAccessMultiFeature(this)) {
                Intent intent = new Intent(this, ScanActivity.class);
                intent.putExtra("forMulipleLaunch", true);
                // Results come back under SCAN_MULTIPLE_BOOK, where each ISBN is looked up and
                // saved in the background.
                startActivityForResult(intent, Navigation.SCAN_MULTIPLE_BOOK);
            } else {
                BillingFeature.showNeedToPay(this,
                        getString(R.string.cette_fonctionnalite_demande_le_pack) + " " + getString(R.string.packmulti01_Name)).show();
            }
        } else if (id == R.id.menu_manageAuthors) {
            Intent i = new Intent(this, AuthorListActivity.class);
            // Under EDIT_AUTHOR the return triggers changeView(false), which rebuilds only if the
            // view mode changed.
            startActivityForResult(i, Navigation.EDIT_AUTHOR);

        } else if (id == R.id.menu_import) {

            if (BillingFeature.canAccessMultiFeature(this)) {
                Intent i = new Intent(this, ImportationActivity.class);
                startActivity(i);
            } else {
                BillingFeature.showNeedToPay(this,
                        getString(R.string.cette_fonctionnalite_demande_le_pack) + " " + getString(R.string.packmulti01_Name)).show();
            }

        } else if (id == R.id.menu_export) {

            if (BillingFeature.canAccessMultiFeature(this)) {
                Intent i = new Intent(this, ExportActivity.class);
                startActivity(i);
            } else {
                BillingFeature.showNeedToPay(this,
                        getString(R.string.cette_fonctionnalite_demande_le_pack) + " " + getString(R.string.packmulti01_Name)).show();
            }

        } else if (id == R.id.menu_import_export_autres) {

            if (BillingFeature.canAccessMultiFeature(this)) {
                Intent i = new Intent(this, ImportationListActivity.class);
                startActivity(i);
            } else {
                BillingFeature.showNeedToPay(this,
                        getString(R.string.cette_fonctionnalite_demande_le_pack) + " " + getString(R.string.packmulti01_Name)).show();
            }

        } else if (id == R.id.menu_recuperation_couverture) {
            Intent i = new Intent(this, BookGetCoverActivity.class);
            startActivity(i);
        } else if (id == R.id.menu_recuperation_parISBN) {
            Intent i = new Intent(this, BookGetFromISBNActivity.class);
            startActivity(i);
        } else if (id == R.id.menu_recuperation_DonneesEditeur) {
            Intent i = new Intent(this, BookGetEditorActivity.class);
            startActivity(i);
        } else if (id == R.id.menu_About) {

            Intent i = new Intent(this, AboutActivity.class);
            startActivity(i);

        } else if (id == R.id.menu_achats_Integres) {

            // ***************** GESTION ACHAT INTEGRES *******************
            Intent i = new Intent(this, InAppActivity.class);
            startActivity(i);
        } else if (id == R.id.menu_recuperation_purgeDb) {
            // Asks for confirmation before deleting anything.
            askPurgeDb();
        }

        closeDrawer();
    }

    private void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    /**
     * Rewrites full-text data for every book in a background task with no progress display and no
     * callback; startup and the sample import use it, while the search menu runs its own copy
     * under a dialog.
     */
    private void populateFtsBookTable() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                ArrayList<Book> allBooks = Book.GetByFilterOptimise(HomeActivity.this, null, null, true);
                for (Book book : allBooks) {
                    book.saveFTSData(HomeActivity.this);
                }
                return null;
            }
        }.execute((Void) null);
    }

    /**
     * On confirmation deletes orphaned authors and then orphaned subjects on the UI thread and
     * shows a short toast; No or dismissing the dialog does nothing.
     */
    private void askPurgeDb() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.nettoyages_des_donnees);
        builder.setMessage(R.string.explication_nettoyage_des_donnees);

        builder.setNegativeButton(R.string.non, null);
        builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Author.DeleteOrphans(HomeActivity.this);
                Subject.DeleteOrphans(HomeActivity.this);
                Toast.makeText(HomeActivity.this, R.string.nettoyage_termine, Toast.LENGTH_SHORT).show();
            }
        });
        builder.show();

    }

}
