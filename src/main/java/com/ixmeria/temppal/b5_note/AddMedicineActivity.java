/*
 * Lets the user pick a medicine name for a date and returns it to the caller as the
 * INTENT_MEDICINE_NAME extra with RESULT_OK. Stored medicines are read from RealmDataStore and
 * rebuilt by refreshNoteList into noteItems, a mixed list of one-character header strings and
 * medicine records that AddMedicineAdapter renders. Tapping a row or a search hit finishes the
 * screen with that name. The add button saves a typed name to the store and rebuilds the list. A
 * debounced RxBinding search filters noteItems into searchResults, shown by MedicineListAdapter,
 * and leaves out medicines this user has already taken on the date.
 */
package com.ixmeria.temppal.b5_note;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.c4_medicine_reminder.MedicineListAdapter;
import com.ixmeria.temppal.model.realm_model.RealmMedicineList;
import com.ixmeria.temppal.service.RealmDataStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.functions.Func1;
import rx.Subscriber;

public class AddMedicineActivity extends BaseActivity {

    private AddMedicineAdapter noteAdapter;
    /**
     * Shared by reference with noteAdapter. It holds header Strings, each followed by its
     * RealmMedicineList rows, so it must be changed in place and then followed by
     * notifyDataSetChanged, never reassigned.
     */
    private ArrayList<Object> noteItems = new ArrayList<>();
    private EditText medicineEditText;
    private SearchView searchView;
    private MedicineListAdapter medicineAdapter;//the adapter for search listview
    private ListView searchListView;
    private View blackMaskView;
    /**
     * Holds the search subscription so onDestroy can end it.
     */
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();
    /**
     * The same list instance that medicineAdapter reads; updateSearchResults replaces its contents
     * in place.
     */
    private List<RealmMedicineList> searchResults = new ArrayList<>();
    /**
     * The day whose taken medicines are hidden from search results.
     */
    private Date date;
    private ImageView iconImage;
    private String userLoginName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_medicine);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both extras are passed to hasMedicineTaken during search; a missing extra leaves them
        // null.
        date = (Date) getIntent().getSerializableExtra("INTENT_ADD_NOTE_DATE");
        userLoginName = (String) getIntent().getSerializableExtra("INTENT_USER_LOGIN_NAME_KEY");
        medicineEditText = (EditText) findViewById(R.id.add_medicine_editText);
        RecyclerView listView = (RecyclerView) findViewById(R.id.add_medicine_recyclerView);
        final Button addButton = (Button) findViewById(R.id.add_medicine_add_button);
        searchView = (SearchView) findViewById(R.id.add_medicine_searchView);
        searchListView = (ListView) findViewById(R.id.search_listview);
        iconImage = (ImageView) findViewById(R.id.add_medicine_icon);
        blackMaskView = findViewById(R.id.black_mask_view);

        medicineAdapter = new MedicineListAdapter(searchResults, this);
        searchListView.setAdapter(medicineAdapter);


        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String medicineName = medicineEditText.getText().toString();
                // matches("") is true only for empty text, so a name made only of spaces is still
                // saved.
                if (medicineName.matches("")) {
                    medicineEditText.setHint(R.string.HINT_PLEASE_TYPE_BEFORE_ADD);
                } else {
                    RealmMedicineList medicineList = new RealmMedicineList();
                    medicineList.setMedicineName(medicineName);
                    // After saving, the whole list is reloaded from the store rather than patched,
                    // so the new name lands under its header in sorted position.
                    RealmDataStore.INSTANCE.saveMedicine(medicineList);

                    refreshNoteList(RealmDataStore.INSTANCE.getMedicineList());

                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);

                    // The keyboard is hidden and the field emptied only after a successful add; an
                    // empty attempt instead keeps the field as it is and shows a hint.
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(addButton.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    if (medicineEditText.length() > 0) {
                        medicineEditText.getText().clear();
                    }
                }
            }
        });

        // Always shows the text field instead of a search icon, with no submit button, so results
        // come only from the text-change stream below.
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(false);

        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The name is the text between the first ':' and the first '}' of the item's
                // toString(), the same extraction the search filter uses.
                String medicineName = medicineAdapter.getItem(position).toString();
                medicineName = medicineName.substring(medicineName.indexOf(":") + 1,
                        medicineName.indexOf("}"));
                Intent intent = new Intent();
                intent.putExtra("INTENT_MEDICINE_NAME", medicineName);
                // This is the same result contract as tapping a list row: EditNoteActivity reads
                // INTENT_MEDICINE_NAME when the result is RESULT_OK.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        blackMaskView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing focus triggers the query focus listener below, which also resets the
                // query and hides the results.
                searchView.clearFocus();
                v.setVisibility(View.GONE);
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                blackMaskView.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                // Losing focus resets the search: the query is emptied, the result list hidden and
                // the search adapter cleared.
                if (!hasFocus){
                    searchView.setQuery("", false);
                    searchListView.setVisibility(View.INVISIBLE);
                    medicineAdapter.clearItems();
                }
            }
        });
        /**
         * search the realm as the query text changes
         * and update the filtered list view.
         */
        subscriptions.add(com.jakewharton.rxbinding.widget.RxSearchView.queryTextChanges(searchView).map(new Func1() {
                    // This runs on every keystroke before the debounce, so the result list shows
                    // or hides at once while filtering waits.
                    @Override
                    public Object call(Object o) {
                        if (o.toString().length() != 0) {
                            searchListView.setVisibility(View.VISIBLE);
                        } else if (o.toString().length() == 0) {
                            searchListView.setVisibility(View.INVISIBLE);
                        }
                        return o;
                    }
                })
                        .debounce(1, TimeUnit.SECONDS)
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .flatMap(new Func1<CharSequence, rx.Observable<List<RealmMedicineList>>>() {
                                    @Override
                                    public rx.Observable<List<RealmMedicineList>> call(CharSequence charSequence) {
                                        List<RealmMedicineList> list = new ArrayList<>();
                                        // An empty query yields an empty list, which clears the
                                        // shown results.
                                        if (charSequence.length() == 0) {
                                            return rx.Observable.just(list);
                                        }
                                        for (Object o : noteItems) {
                                            String compare = o.toString();
                                            // Header strings in noteItems fail this check and are
                                            // skipped.
                                            if (o instanceof RealmMedicineList){
                                                compare = compare.substring(compare.indexOf(":") + 1, compare.indexOf("}"));
                                                // Matching is a case-sensitive substring test: the
                                                // query "pir" matches Aspirin, but "PIR" does not.
                                                // Medicines already recorded as taken on this date
                                                // by this user are left out.
                                                if (compare.contains(charSequence.toString())
                                                        && !RealmDataStore.INSTANCE
                                                        .hasMedicineTaken(date,
                                                                userLoginName,
                                                                ((RealmMedicineList)o)
                                                                        .getMedicineName())){
                                                    list.add((RealmMedicineList)o);
                                                }
                                            }
                                        }
                                        return rx.Observable.just(list);//convert java object to observable
                                    }
                                }
                        )
                        .subscribe(new Subscriber() {
                               @Override
                               public void onCompleted() {

                               }

                               @Override
                               public void onError(Throwable e) {
                                   // After an error the Rx subscription ends, so search stops
                                   // updating for the rest of this activity's life.
                                   System.out.println(">>>error:" + e.getMessage());
                               }

                               @Override
                               public void onNext(Object o) {
                                   updateSearchResults((List<RealmMedicineList>) o);
                               }

                               private void updateSearchResults(List<RealmMedicineList> list) {
                                   searchResults.clear();
                                   searchResults.addAll(list);
                                   medicineAdapter.notifyDataSetChanged();
                               }
                           }
                        )
        );//end of subscription


        medicineEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Highlights the icon beside the input while the input has focus.
                iconImage.setSelected(hasFocus);
            }
        });

        listView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter keeps this same noteItems list, which refreshNoteList fills.
        noteAdapter = new AddMedicineAdapter(this, noteItems);
        listView.setAdapter(noteAdapter);

        noteAdapter.setOnItemClickListener(new AddMedicineAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, String data) {
                Intent intent = new Intent();
                // data is the medicine name that the adapter stored as the row's tag.
                intent.putExtra("INTENT_MEDICINE_NAME", data);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, which also fills the list for the first time after onCreate.
        refreshNoteList(RealmDataStore.INSTANCE.getMedicineList());
    }

    @Override
    protected void onDestroy() {
        // Ends the debounced search so a delayed emission does not reach the views of a destroyed
        // activity.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    /**
     * Splits names by initial into digit, Latin and other groups, where the other group holds
     * names starting with a CJK ideograph or any other character. It joins the groups in that
     * order, then rebuilds noteItems as each distinct initial followed by the names that share it.
     * Headers come from a TreeSet, so they follow String order by UTF-16 code. For example,
     * Aspirin, 2x and ibuprofen give the items "2", 2x, "A", Aspirin, "i", ibuprofen. Every name
     * must be non-empty, because substring(0, 1) throws otherwise.
     */
    private void refreshNoteList(List<RealmMedicineList> list) {
        List<RealmMedicineList> chineseNames = new ArrayList<>();
        List<RealmMedicineList> latinNames = new ArrayList<>();
        List<RealmMedicineList> digitNames = new ArrayList<>();
        List<RealmMedicineList> orderedNames = new ArrayList<>();
        TreeSet<String> set = new TreeSet<>();
        for (int i = 0; i < list.size(); i++) {
            if (isChineseInitial(list.get(i).getMedicineName())){
                chineseNames.add(list.get(i));
            } else if (isLatinInitial(list.get(i).getMedicineName())){
                latinNames.add(list.get(i));
            } else if (isDigitInitial(list.get(i).getMedicineName())){
                digitNames.add(list.get(i));
            } else {
                chineseNames.add(list.get(i));
            }
            // Every name's initial becomes a header, also one that fits none of the three groups
            // above; such names are kept with the Chinese group and listed under their header.
            set.add(list.get(i).getMedicineName().substring(0, 1));
        }

        // Orders Latin names by the code of their first character only, so uppercase initials sort
        // before lowercase ones. Collections.sort is stable, so names with the same initial keep
        // their store order.
        Collections.sort(latinNames, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByInitial((RealmMedicineList) lhs, (RealmMedicineList) rhs);
            }

            private int compareByInitial(RealmMedicineList lhs, RealmMedicineList rhs) {
                char one = lhs.getMedicineName().substring(0, 1).toCharArray()[0];
                char two = rhs.getMedicineName().substring(0, 1).toCharArray()[0];
                return (one - two < 0) ? -1 : ((one - two == 0) ? 0 : 1);
            }
        });

        orderedNames.clear();

        // Cleared before refilling, so the shared list never holds stale rows when the adapter is
        // notified.
        noteItems.clear();
        //ordered with digit-->letter-->chinese
        orderedNames.addAll(digitNames);
        orderedNames.addAll(latinNames);
        orderedNames.addAll(chineseNames);
        //adding characters before each starting letter
        for (int i = 0; i < set.size(); i++) {
            // Each header is followed by every name with the same first character, taken in
            // orderedNames order.
            noteItems.add(set.toArray()[i]);
            for (int j = 0; j < orderedNames.size(); j++) {
                if (orderedNames.get(j).getMedicineName().substring(0, 1).equals(set.toArray()[i])) {
                    noteItems.add(orderedNames.get(j));
                }
            }
        }
        //for each alphabet,adding medicines data one by one;
        noteAdapter.notifyDataSetChanged();
    }
    /**
     * check if the initial of the input string is a Chinese Character
     */
    private boolean isChineseInitial(String string) {
        // Tests only the first character against the CJK Unified Ideographs range U+4E00 to
        // U+9FA5; the pattern is compiled again on every call.
        String REGEX_CHINESE = "[\u4e00-\u9fa5]";

        Pattern p = Pattern.compile(REGEX_CHINESE);
        Matcher m = p.matcher(string.substring(0, 1));
        return m.matches();
    }
    /**
     * True only for the ASCII letters A-Z (65-90) and a-z (97-122); accented letters fall through
     * to the other group.
     */
    private boolean isLatinInitial(String string){
        char mychar = string.charAt(0);
        return (mychar >= 65 && mychar <= 90) || (mychar >= 97 && mychar <= 122);
    }
    private boolean isDigitInitial(String string){
        // Character.isDigit accepts any Unicode decimal digit, not only 0-9.
        return Character.isDigit(string.charAt(0));
    }

}
