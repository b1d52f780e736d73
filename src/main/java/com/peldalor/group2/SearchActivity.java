/*
 * Runs a live memo search: it opens with the list from Utils.db.getAllMemoLimit(0), and each edit
 * of the input runs the query again. The query returns that same list when the trimmed text is
 * blank and fetchMemoByContents otherwise; the result is handed to SearchAdapter.swapData and the
 * empty view is toggled. Tapping a row opens MemoAddActivity with request code 100. An OK result
 * with data reloads the list and sets isUpdateView, so leaving through the close button or back
 * press then sets RESULT_OK before finishing.
 */
package com.peldalor.group2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.peldalor.lib.errorview.ErrorView;
import com.peldalor.memo.MemoAddActivity;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.Utils;

import java.util.ArrayList;

public class SearchActivity extends BaseActivity {
    /**
     * Replaced wholesale by each query, and the adapter is given the same reference, so both hold
     * one list.
     */
    private ArrayList<Memo> searchArray = new ArrayList<>();
    private RecyclerView searchList;
    private ErrorView searchEmpty;
    private SearchAdapter searchAdapter;
    private EditText s_input;
    /**
     * Set only after the edit screen returns OK with data; backAction reads it to choose whether
     * to set a result.
     */
    private boolean isUpdateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_list);
        // Order matters: initToolbar assigns s_input, which the watcher and UpdateMemoListBySearch
        // read, and initUI needs the views looked up here.
        findViews();
        initToolbar();
        initUI();
        backPressedCallback();
    }

    /**
     * 초기화
     */
    private void findViews() {
        searchList = findViewById(R.id.searchList);
        searchEmpty = findViewById(R.id.search_empty);
    }

    /**
     * 검색 input, 닫기/취소 버튼 설정
     */
    private void initToolbar() {
        // input
        s_input = findViewById(R.id.search_input);
        // Attached before initUI creates searchAdapter; any exception thrown inside the watcher is
        // caught and only printed.
        s_input.addTextChangedListener(new AutoTextChangedListener(this));
        showKeyboard(s_input);

        ImageView s_close = findViewById(R.id.search_close);
        ImageView s_cancel = findViewById(R.id.search_cancel);

        s_close.setOnClickListener(v -> backAction());
        // Clearing happens only for non-blank text; setText("") fires the watcher, which reloads
        // the full list and resets the highlight input.
        s_cancel.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(s_input.getText().toString().trim())) {
                s_input.setText("");
                Utils.playLayoutAnimation(this, searchList, 1);
            }
        });
    }

    private void initUI() {
        searchList.setHasFixedSize(true);
        searchList.setLayoutManager(new LinearLayoutManager(this));
        searchArray = Utils.db.getAllMemoLimit(0);
        searchAdapter = new SearchAdapter(this, Glide.with(this), searchArray);
        searchList.setAdapter(searchAdapter);
        Utils.playLayoutAnimation(this, searchList, 1);
        emptySearch();
    }

    /**
     * emptySearch show/hide 처리
     */
    private void emptySearch() {
        // Exactly one of the two views is visible: the empty view when the list has no memos, the
        // list otherwise.
        boolean flag = searchArray.isEmpty();
        searchEmpty.setVisibility(flag ? View.VISIBLE : View.GONE);
        searchList.setVisibility(flag ? View.GONE : View.VISIBLE);
    }

    /**
     * DB에서 호출하여 List Update
     */
    public void UpdateMemoListBySearch() {
        // Uses the same query rules as the watcher but does not call setInput, so highlighting
        // keeps the last typed text.
        String inStr = s_input.getText().toString().trim();

        if (TextUtils.isEmpty(inStr)) {
            searchArray = Utils.db.getAllMemoLimit(0);
        } else {
            searchArray = Utils.db.fetchMemoByContents(inStr);
        }

        searchAdapter.swapData(searchArray);
        emptySearch();
    }

    /**
     * Memo input에 키보드 자동 처리
     */
    public void showKeyboard(final EditText ediTxt) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        Handler handler = new Handler();
        // The 900 ms delay runs after the activity has been set up; toggleSoftInput with
        // SHOW_FORCED opens the keyboard, then the input takes focus.
        handler.postDelayed(() -> {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            ediTxt.requestFocus();
        }, 900);
    }

    /**
     * Memo List 아이템 클릭
     */
    public void SearchListItemClick(ArrayList<Memo> list, int position) {
        // The list passed in is the adapter's current items, and the position extra refers to an
        // index in that same list.
        Utils.mMemoArray = list;
        Intent intent = new Intent(this, MemoAddActivity.class);
        intent.putExtra("memo_mode", 1);
        intent.putExtra("position", position);
        intent.putExtra("input", searchAdapter.getInput());
        Utils.callActivityForResult(this, intent, 100, R.anim.n_fade_in);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A reload needs all three conditions: request code 100, RESULT_OK and a non-null result
        // intent.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (data != null) {
                UpdateMemoListBySearch();
                isUpdateView = true;
            }
        }
    }

    /**
     * 검색 input 처리
     */
    public class AutoTextChangedListener implements TextWatcher {
        Context context;

        public AutoTextChangedListener(Context context) {
            this.context = context;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Reads the EditText directly rather than the CharSequence argument, then trims
                // it.
                String inStr = s_input.getText().toString().trim();
                if (TextUtils.isEmpty(inStr)) {
                    searchArray = Utils.db.getAllMemoLimit(0);
                } else {
                    searchArray = Utils.db.fetchMemoByContents(inStr);
                }

                searchAdapter.setInput(inStr);
                searchAdapter.swapData(searchArray);
                emptySearch();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void backPressedCallback() {
        getOnBackPressedDispatcher().addCallback(
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        backAction();
                    }
                }
        );
    }

    private void backAction() {
        // Without a returned edit, finish() runs with no result set.
        if (isUpdateView) {
            setResult(RESULT_OK, getIntent());
        }
        finish();
    }
}
