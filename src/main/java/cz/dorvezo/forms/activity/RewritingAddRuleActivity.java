/*
 * Edits one number-rewriting rule as two lists of rows, one for its conditions and one for its
 * actions. Each row is tied to a RuleCondition or RuleAction through an integer type and a view
 * tag naming that type. Before opening a reused dialog, the floating buttons hide the choices the
 * rule already uses; picking a choice appends a new entry to mRule and a matching row. A long
 * press records a row's type, and the context-menu delete removes the first entry and first row of
 * that type. Typed values stay in the views until saveRuleParams copies them into the rule, which
 * saveAndClose and onSaveInstanceState both do before serializing.
 */
package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.data.nrewrite.RuleAction;
import cz.dorvezo.data.nrewrite.RuleCondition;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.util.List;
import java.util.Locale;

/**
 * mRule is the single rule being edited, and every method that builds rows, hides choices or saves
 * reads it. ROW_HEIGHT and TEXT_SMALL_SIZE come from RewritingBase, and saveAndClose and
 * createContent override its hooks.
 */
public class RewritingAddRuleActivity extends RewritingBase {

    /**
     * Used here only to report a missing rewriting type before the activity finishes.
     */
    private static final Log LOG = new Log(RewritingAddRuleActivity.class);

    /**
     * Seed for the one-rule NRewriting built in onSaveInstanceState, so the snapshot holds mRule
     * alone and not the whole set from the intent.
     */
    private static final String REWRITING_NODE = "<rewriting/>";

    // ids of the dialogs to choose type of condition/action
    private static final int DIALOG_SHOW_CONDITIONS = 1001;
    private static final int DIALOG_SHOW_ACTIONS = 1002;

    /**
     * Has two roles: the default when the intent carries no rewriting type, and a hint value
     * telling bindRuleItemView that the row takes no typed value. As a hint it cannot clash with a
     * string resource id, since those are never negative.
     */
    private static final int NO_PARAM = -1;

    /**
     * Condition rows carry these tags so that removeConditionView and saveRuleParams can find a
     * row of a given type with findViewWithTag, which returns the first row carrying the tag.
     */
    private static final String TAG_START_WITH = "start_with";
    private static final String TAG_DOES_NOT_START_WITH = "does_not_start_with";
    private static final String TAG_EQUALS = "equals";
    private static final String TAG_LENGTH_EQUALS = "length_equals";
    private static final String TAG_SHORTER_THAN = "shorter_than";
    private static final String TAG_LONGER_THAN = "longer_than";
    private static final String TAG_IS_NUMERIC = "is_numeric";
    private static final String TAG_NETWORK_TYPE = "network_type";

    /**
     * Action rows carry these tags. TAG_SET_HEADER can sit on several rows because the header
     * choice is never hidden in the actions dialog, so lookups by this tag reach only the first of
     * them.
     */
    private static final String TAG_REPLACE_WITH = "replace_with";
    private static final String TAG_PREPEND = "prepend";
    private static final String TAG_APPEND = "append";
    private static final String TAG_TRY_OTHERS = "try_others";
    private static final String TAG_OVERRIDE_DIAL_ACTION = "override_dial_action";
    private static final String TAG_OVERRIDE_DIAL_OUT_ACCOUNT = "override_dial_out_account";
    private static final String TAG_SET_HEADER = "set_header";

    /**
     * The order sets the spinner rows for the dial-action override. Position 0 is the selection
     * kept when a stored param matches no entry.
     */
    private static final DialAction[] DIAL_ACTIONS = {
            DialAction.AUTO_CALL,
            DialAction.VOICE_CALL,
            DialAction.VIDEO_CALL,
            DialAction.GSM_CALL,
            DialAction.WEB_CALLBACK,
            DialAction.CALL_THROUGH,
            DialAction.TEXT,
            DialAction.SHOW_OPTIONS
    };

    private LinearLayout mListConditionsView;
    private LinearLayout mListActionsView;
    /**
     * Placeholder shown while its list is empty. Adding a row hides it, and removing the last
     * entry shows it again.
     */
    private View mTextNoConditions;
    private View mTextNoActions;

    /**
     * Made INVISIBLE, which keeps its layout space, by the checkDisable methods when nothing is
     * left to add.
     */
    private FloatingActionButton mButtonAddCondition;
    private FloatingActionButton mButtonAddAction;

    /**
     * Type of the row last long-pressed. Together with the two flags below, it tells
     * onContextItemSelected which list to delete from; that method resets all three afterwards. -1
     * means nothing is selected.
     */
    private int mSelectedToDeleteType = -1;
    private boolean mConditionIsSelectedToDeleted = false;
    private boolean mActionIsSelectedToDeleted = false;

    /**
     * The whole rule set from the intent. A new rule joins it only in saveAndClose, while an
     * edited rule is taken from it by index.
     */
    private NRewriting mNRewriting;
    private Rule mRule;
    /**
     * True when the intent gives an edit_rule index. It decides whether saveAndClose adds mRule to
     * the set.
     */
    private boolean mModeEdit = false;
    private View mSeparatorView;

    /**
     * Rewriting type from the intent. The value 1 hides the network-type condition and the
     * dial-action override; the values 0 and 1 both hide the dial-out account override in
     * prepareShowActionDialog.
     */
    private int mType;

    /**
     * Groups and rows inside the conditions dialog. prepareShowConditionsDialog sets their
     * visibility from the conditions mRule already has.
     */
    private View mConditionsPrefix;
    private View mConditionPrefixDSW;
    private View mConditionsLength;
    private View mConditionNetworkType;
    /**
     * Network type labels, loaded at construction. addConditionView matches a stored param against
     * them, ignoring case, to pick the spinner row.
     */
    private String[] mNetworkTypes;

    /**
     * Dialog bodies inflated once in onCreate and reused by every dialog, so the visibility set by
     * the prepare methods carries over. removeFromParent detaches them before each reuse.
     */
    private View mConditionsDialogView;
    private View mActionsDialogView;

    /**
     * Runs before onCreate; AndroidUtil.getStringArray is called here without passing a Context.
     */
    public RewritingAddRuleActivity() {
        mNetworkTypes = AndroidUtil.getStringArray(R.array.condition_network_types);
    }

    /**
     * Reads the type, looks up the views, wires the add buttons, and then obtains mRule either
     * from the intent or from the saved snapshot. The layout must already be in place after
     * super.onCreate for the findViewById calls to work.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the type extra the activity logs and finishes before any view is looked up or
        // any rule is parsed.
        mType = this.getIntent().getIntExtra("INTENT_EXTRA_REWRITING_TYPE", NO_PARAM);
        if (mType == NO_PARAM) {
            LOG.fail("Rewriting type not specified, finishing..." );
            this.finish();
            return;
        }

        mButtonAddCondition = findViewById(R.id.add_conditions);
        mButtonAddAction = findViewById(R.id.add_actions);

        ViewCompat.setElevation(mButtonAddCondition, 0);
        ViewCompat.setElevation(mButtonAddAction, 0);

        mTextNoConditions = findViewById(R.id.no_conditions);
        mTextNoActions = findViewById(R.id.no_actions);

        mListConditionsView = findViewById(R.id.list_conditions);
        mListActionsView = findViewById(R.id.list_actions);
        // The rows are rebuilt from the rule after recreation. Their views share ids, so none keeps
        // a state of its own, which would go to the wrong row.
        mListConditionsView.setSaveFromParentEnabled(false);
        mListActionsView.setSaveFromParentEnabled(false);

        mSeparatorView = findViewById(R.id.separator);
        mSeparatorView.setBackgroundColor(0xffa0a0a0);

        // Inflated without a parent because each dialog attaches these bodies later through
        // setView.
        mConditionsDialogView = getLayoutInflater().inflate(R.layout.rewriting_conditions_dialog, null);
        mActionsDialogView = getLayoutInflater().inflate(R.layout.rewriting_actions_dialog, null);

        mConditionsPrefix = mConditionsDialogView.findViewById(R.id.condition_prefix);
        mConditionPrefixDSW = mConditionsDialogView.findViewById(R.id.doesnt_start_with_condition);
        mConditionsLength = mConditionsDialogView.findViewById(R.id.condition_length);
        mConditionNetworkType = mConditionsDialogView.findViewById(R.id.network_type);
        // Set only once, since mType never changes afterwards. With type 1 the network condition
        // group and the action override group stay hidden for the activity's whole life.
        mConditionsDialogView.findViewById(R.id.condition_network).setVisibility(mType!= 1?View.VISIBLE : View.GONE);
        mActionsDialogView.findViewById(R.id.action_override).setVisibility(mType!= 1?View.VISIBLE : View.GONE);

        // Each press first hides the choices mRule already uses, then builds a fresh dialog around
        // the shared body.
        mButtonAddCondition.setOnClickListener(view -> {
            prepareShowConditionsDialog();
            showAddRuleDialog(DIALOG_SHOW_CONDITIONS);
        });
        mButtonAddAction.setOnClickListener(view -> {
            prepareShowActionDialog();
            showAddRuleDialog(DIALOG_SHOW_ACTIONS);
        });

        // The whole set is parsed from the intent on every creation, including after recreation,
        // so edit mode can find its rule by index again.
        mNRewriting = new NRewriting(this.getIntent().getStringExtra("INTENT_EXTRA_REWRITING_DATA"));
        // The default of -1 means a new rule is being created.
        int ruleIndex = this.getIntent().getIntExtra("edit_rule", -1);

        mModeEdit = ruleIndex != -1;

        // After recreation the rule comes from the single-rule snapshot written in
        // onSaveInstanceState, not from the intent. This keeps unsaved edits and newly added
        // entries. The rows are rebuilt from that snapshot. An edited rule takes the snapshot's
        // entries, so that the set that is saved holds them.
        if (savedInstanceState != null) {
            // we are after screen rotate
            mRule = new NRewriting(savedInstanceState.getString("INTENT_EXTRA_REWRITING_DATA")).getRuleAt(0);
            if (mModeEdit) {
                Rule edited = mNRewriting.getRuleAt(ruleIndex);
                edited.getConditions().clear();
                edited.getConditions().addAll(mRule.getConditions());
                edited.getActions().clear();
                edited.getActions().addAll(mRule.getActions());
                mRule = edited;
            }
            bindExistedRule();
        } else {
            if (!mModeEdit) {
                // A new rule starts empty, so no rows are built and both placeholders keep their
                // layout state.
                mRule = new Rule();
            } else {
                mRule = mNRewriting.getRuleAt(ruleIndex);
                bindExistedRule();
            }
        }
    }

    /**
     * Builds rows in list order, so each list's row order matches its entries' order.
     * saveRuleParams depends on this for header actions, which it finds by child index.
     */
    private void bindExistedRule() {
        for (RuleCondition condition : mRule.getConditions()) {
            addConditionView(condition);
        }
        for (RuleAction action : mRule.getActions()) {
            addActionView(action);
        }
    }

    /**
     * Builds a new AlertDialog around the shared body each time and rebinds every choice button,
     * so a click dismisses this dialog and not an earlier one. Any other type value shows nothing.
     */
    public void showAddRuleDialog(int type) {

        // create dialog title
        TextView title = Util.createDialogTitle(RewritingAddRuleActivity.this, "");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(title);

        final AlertDialog dialog;

        switch (type) {
            case DIALOG_SHOW_CONDITIONS:
                title.setText(R.string.condition_type);
                // The reused body is still attached to the previous dialog's container. It must be
                // detached first, or adding it to the new dialog fails because a view can have
                // only one parent.
                removeFromParent(mConditionsDialogView);
                builder.setView(mConditionsDialogView);
                dialog = builder.create();
                processButtonDialog(dialog, mConditionsDialogView,R.id.start_with, false, 1);
                processButtonDialog(dialog, mConditionsDialogView,R.id.does_not_start_with, false, 2);
                processButtonDialog(dialog, mConditionsDialogView,R.id.equals, false, 3);
                processButtonDialog(dialog, mConditionsDialogView,R.id.length_equals, false, 4);
                processButtonDialog(dialog, mConditionsDialogView,R.id.shorter_than, false, 5);
                processButtonDialog(dialog, mConditionsDialogView,R.id.longer_than, false, 6);
                // Is-numeric uses code 10. Network type uses code 7 and is wired only when mType
                // isn't 1, matching the group hidden in onCreate.
                processButtonDialog(dialog, mConditionsDialogView,R.id.is_numeric, false, 10);
                if (mType!= 1) {
                    processButtonDialog(dialog, mConditionsDialogView,R.id.network_type, false, 7);
                }

                ViewUtil.setDialogShowListener(dialog);
                dialog.show();

                // Applied after show so the width takes effect on the shown window.
                setDialogWidth(dialog);
                break;
            case DIALOG_SHOW_ACTIONS:
                removeFromParent(mActionsDialogView);
                title.setText(R.string.action_type);
                builder.setView(mActionsDialogView);
                dialog = builder.create();
                processButtonDialog(dialog, mActionsDialogView,R.id.replace_with, true, 1);
                processButtonDialog(dialog, mActionsDialogView,R.id.prepend, true, 2);
                processButtonDialog(dialog, mActionsDialogView,R.id.append, true, 3);
                processButtonDialog(dialog, mActionsDialogView,R.id.try_others, true, 4);
                // Action codes skip 5 and 7: dial-out account is 6, the header is 9 and the
                // dial-action override is 8.
                processButtonDialog(dialog, mActionsDialogView,R.id.override_dial_out_account, true, 6);
                processButtonDialog(dialog, mActionsDialogView,R.id.set_header_action, true, 9);
                if (mType!= 1) {
                    processButtonDialog(dialog, mActionsDialogView,R.id.override_dial_action, true, 8);
                }

                ViewUtil.setDialogShowListener(dialog);
                dialog.show();

                setDialogWidth(dialog);
                break;
            default:
        }
    }

    /**
     * Replaces the button's click listener, so only the latest dialog's binding stays active. A
     * click dismisses the dialog, appends a fresh entry of type nType to mRule and adds its row.
     * The entry goes into the list before the row is built so that the row builder sees the
     * updated count.
     */
    private void processButtonDialog(final AlertDialog dialog, View view, int id, boolean actionDialog, int nType) {
        final Button button = view.findViewById(id);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        button.setOnClickListener(v -> {
            dialog.dismiss();

            if (actionDialog) {
                RuleAction action = new RuleAction();
                action.setType(nType);
                mRule.getActions().add(action);
                addActionView(action);
            } else {
                RuleCondition condition = new RuleCondition();
                condition.setType(nType);
                mRule.getConditions().add(condition);
                addConditionView(condition);
            }
        });
    }

    /**
     * Builds one action row from the entry's type and current param, appends it to the end of the
     * actions list, and refreshes the row corners, the placeholder and the add button. The tag set
     * here is how removeActionView and saveRuleParams find this row later.
     */
    protected void addActionView(RuleAction action) {
        View actionItem = this.getLayoutInflater().inflate(R.layout.rewriting_rule_item, null);
        switch (action.getType()) {

            case 1: // replace with
                actionItem.setTag(TAG_REPLACE_WITH);
                bindRuleItemView(actionItem, R.string.action_replace_with, action.getParam(), R.string.prefix);
                break;

            case 2: // prepend
                actionItem.setTag(TAG_PREPEND);
                bindRuleItemView(actionItem, R.string.action_prepend, action.getParam(), R.string.prefix);
                break;

            case 3: // append
                actionItem.setTag(TAG_APPEND);
                bindRuleItemView(actionItem, R.string.action_append, action.getParam(), R.string.suffix);
                break;

            case 4: // try others
                actionItem.setTag(TAG_TRY_OTHERS);
                bindRuleItemView(actionItem, R.string.action_try_others, action.getParam(), NO_PARAM);
                break;

            case 8: // override dial action
                actionItem.setTag(TAG_OVERRIDE_DIAL_ACTION);
                TextView type = actionItem.findViewById(R.id.type);
                type.setText(R.string.override_dial_action);

                // handle param spinner for override_dial_action action
                EditText param = actionItem.findViewById(R.id.param);
                param.setVisibility(View.GONE);
                Spinner spinner = actionItem.findViewById(R.id.spinner);
                spinner.setVisibility(View.VISIBLE);

                // Labels are taken from DIAL_ACTIONS in array order, so a spinner position is also
                // an index into DIAL_ACTIONS. saveRuleParams uses that index to read the chosen
                // id.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Types.convert(DIAL_ACTIONS, new String[DIAL_ACTIONS.length], DialAction::getLabel)) {
                    // Both the closed view and the drop-down views are restyled with the
                    // application's default font.
                    @Override
                    public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                        TextView view = (TextView)super.getView(position,convertView,parent);
                        view.setTypeface(Application.instance().getDefaultFont());
                        return view;
                    }

                    @Override
                    public @NonNull View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                        TextView view = (TextView)super.getDropDownView(position,convertView,parent);
                        view.setTypeface(Application.instance().getDefaultFont());
                        return view;
                    }
                };
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                // Starts at position 0 (AUTO_CALL), and the loop moves it to the entry whose is()
                // accepts the stored param. For example, a param accepted by DIAL_ACTIONS[3]
                // selects GSM_CALL.
                spinner.setSelection(0);

                String actionParamStringId = action.getParam();

                for (int i = 0; i < DIAL_ACTIONS.length; i++) {
                    if (DIAL_ACTIONS[i].is(actionParamStringId)) {
                        spinner.setSelection(i);
                        break;
                    }
                }

                break;

            case 6: // override dial-out account
                actionItem.setTag(TAG_OVERRIDE_DIAL_OUT_ACCOUNT);
                SwitchCompat alwaysAskSwitch = actionItem.findViewById(R.id.switch_dial_out_account);
                alwaysAskSwitch.setVisibility(View.VISIBLE);
                // The switch holds this action's value. It is read through Types.toBool with false
                // as the default, and saveRuleParams writes it back as "1" or "0".
                alwaysAskSwitch.setChecked(Types.toBool(action.getParam(), false));
                // NO_PARAM as the hint hides the edit field, leaving the switch as the row's only
                // input.
                bindRuleItemView(actionItem, R.string.action_override_dial_out_account_ask, action.getParam(), NO_PARAM);
                break;

            case 9: // set header
                actionItem.setTag(TAG_SET_HEADER);
                bindRuleItemView(actionItem, R.string.action_set_header, action.getParam(), R.string.set_header_hint);
                break;
        }

        if (actionItem != null) {
            actionItem.setOnCreateContextMenuListener(RewritingAddRuleActivity.this);
            // Returning false leaves the long click unconsumed, so the context menu registered
            // above still opens. The listener only records which entry the delete item refers to.
            actionItem.setOnLongClickListener(v -> {
                mSelectedToDeleteType = action.getType();
                mActionIsSelectedToDeleted = true;
                return false;
            });
            // The param field gets the same listener so that a long press landing on it also
            // records the selection.
            actionItem.findViewById(R.id.param).setOnLongClickListener(v -> {
                mSelectedToDeleteType = action.getType();
                mActionIsSelectedToDeleted = true;
                return false;
            });

           // Rows fill the width and use ROW_HEIGHT from the base class.
           mListActionsView.addView(actionItem, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RewritingBase.ROW_HEIGHT));
           fillActionsBackground();
        }

        // The placeholder is only ever hidden here; removeActionView shows it again when the list
        // becomes empty.
        if (mRule.getActions().size() > 0) {
            mTextNoActions.setVisibility(View.GONE);
        }

        checkDisableAddActionButton();
    }

    /**
     * Same steps as addActionView, applied to a condition entry. Condition and action codes
     * overlap (both use 1 to 6), which is why each list has its own tags and its own delete flag.
     */
    protected void addConditionView(RuleCondition condition) {
        View conditionItem = this.getLayoutInflater().inflate(R.layout.rewriting_rule_item, null);
        switch (condition.getType()) {
            case 1: // starts with
                conditionItem.setTag(TAG_START_WITH);
                bindRuleItemView(conditionItem, R.string.condition_starts_with, condition.getParam(), R.string.prefix);
                break;
            case 2: // does not start with
                conditionItem.setTag(TAG_DOES_NOT_START_WITH);
                bindRuleItemView(conditionItem, R.string.condition_does_not_start_with, condition.getParam(), R.string.prefix);
                break;
            case 3: // equals
                conditionItem.setTag(TAG_EQUALS);
                bindRuleItemView(conditionItem, R.string.condition_equals, condition.getParam(), R.string.number_equal);
                break;
            case 4: // length equals
                conditionItem.setTag(TAG_LENGTH_EQUALS);
                bindRuleItemView(conditionItem, R.string.condition_length_equals, condition.getParam(), R.string.length);
                break;
            case 5: // shorter than
                conditionItem.setTag(TAG_SHORTER_THAN);
                bindRuleItemView(conditionItem, R.string.condition_shorter_than, condition.getParam(), R.string.length);
                break;
            case 6: // longer than
                conditionItem.setTag(TAG_LONGER_THAN);
                bindRuleItemView(conditionItem, R.string.condition_longer_than, condition.getParam(), R.string.length);
                break;
            case 10: // is numeric
                conditionItem.setTag(TAG_IS_NUMERIC);
                bindRuleItemView(conditionItem, R.string.condition_is_numeric, condition.getParam(), NO_PARAM);
                break;
            case 7: // network type
                conditionItem.setTag(TAG_NETWORK_TYPE);
                TextView type = conditionItem.findViewById(R.id.type);
                type.setText(R.string.condition_network_type);

                // handle param spinner for network_type condition
                EditText param = conditionItem.findViewById(R.id.param);
                param.setVisibility(View.GONE);
                Spinner spinner = conditionItem.findViewById(R.id.spinner);
                spinner.setVisibility(View.VISIBLE);

                // Same array as mNetworkTypes, so spinner positions line up with the labels the
                // param is matched against below.
                String[] items = AndroidUtil.getStringArray(R.array.condition_network_types);

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items) {
                    @Override
                    public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                        TextView view = (TextView)super.getView(position,convertView,parent);
                        view.setTypeface(Application.instance().getDefaultFont());
                        return view;
                    }

                    @Override
                    public @NonNull View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                        TextView view = (TextView)super.getDropDownView(position,convertView,parent);
                        view.setTypeface(Application.instance().getDefaultFont());
                        return view;
                    }
                };

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                spinner.setSelection(0);

                // The match ignores case because saveRuleParams writes the label in lowercase. A
                // label "Abc" is saved as "abc" and still selects the position of "Abc".
                for (int i = 0; i < mNetworkTypes.length; i++) {
                    if (mNetworkTypes[i].equalsIgnoreCase(condition.getParam())) {
                        spinner.setSelection(i);
                        break;
                    }
                }
                break;
        }

        if (conditionItem != null) {
            conditionItem.setOnCreateContextMenuListener(RewritingAddRuleActivity.this);
            // Long presses on either the field or the row record this condition as the delete
            // target.
            conditionItem.findViewById(R.id.param).setOnLongClickListener(v -> {
                mSelectedToDeleteType = condition.getType();
                mConditionIsSelectedToDeleted = true;
                return false;
            });
            conditionItem.setOnLongClickListener(v -> {
                mSelectedToDeleteType = condition.getType();
                mConditionIsSelectedToDeleted = true;
                return false;
            });
            mListConditionsView.addView(conditionItem, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
        }

        fillConditionsBackground();

        if (mRule.getConditions().size() > 0) {
            mTextNoConditions.setVisibility(View.GONE);
        }

        checkDisableAddConditionButton();
    }

    /**
     * type and hint are string resource ids. A hint of NO_PARAM hides the field, and the param is
     * then neither shown nor set.
     */
    private void bindRuleItemView(View ruleItemView, int type, String param, int hint) {
        // display string that show item type in dialog (condition type, action type..)
        TextView typeView = ruleItemView.findViewById(R.id.type);
        typeView.setText(type);

        // set hint for param edit text
        EditText paramView = ruleItemView.findViewById(R.id.param);
        paramView.setTextSize(TypedValue.COMPLEX_UNIT_PX,RewritingBase.TEXT_SMALL_SIZE);

        if (hint == NO_PARAM){
            // there is not necessary show edit text box
            paramView.setVisibility(View.GONE);
        } else {
            // Only these labels switch the field to plain-text input; other rows keep the input
            // type from the item layout.
            if (type == R.string.override_dial_action || type == R.string.action_set_header) {
                // plain text input
                paramView.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            // An empty param shows the hint and takes focus, so a newly added row is ready for
            // typing. When several empty rows are bound in turn, the last one ends up with focus.
            if (TextUtils.isEmpty(param)){
                paramView.setHint(hint);
                paramView.requestFocus();
            } else {
                // display exist param value
                paramView.setText(param);
            }
        }
    }

    /**
     * Gives the visible rows a grouped look: a lone row is fully rounded; otherwise the first gets
     * top corners, the last gets bottom corners and the rest get none. With three visible rows,
     * rows 1 and 2 get no_rounded_bg and last ends at 2; then row 0 becomes top-rounded and row 2
     * bottom-rounded. Hidden rows are skipped, and with no visible rows no background is set.
     */
    private void fillConditionsBackground() {
        // set backgrounds of condition views
        int first = -1;
        int last = -1;
        int nControls = mListConditionsView.getChildCount();
        for (int i = 0; i < nControls; i++) {
            View child = mListConditionsView.getChildAt(i);
            child.setPadding(10,3,10,3);
            if (child.getVisibility() == View.VISIBLE) {
                if (first == -1) {
                    first = i;
                } else {
                    child.setBackgroundResource(R.drawable.no_rounded_bg);
                    last = i;
                }
            }
        }

        if (first != -1) {
            if (last == -1) {
                mListConditionsView.getChildAt(first).setBackgroundResource(R.drawable.rounded_bg);
            } else {
                mListConditionsView.getChildAt(first).setBackgroundResource(R.drawable.top_rounded_bg);
                mListConditionsView.getChildAt(last).setBackgroundResource(R.drawable.bottom_rounded_bg);
            }
        }
    }

    /**
     * The button stays visible while no condition of type 1, 2 or 3 exists, or while there is no
     * length-equals and shorter-than and longer-than aren't both present. For example, start-with
     * plus length-equals hides it, while start-with plus shorter-than keeps it visible because
     * longer-than can still be added. Is-numeric and network type play no part in the decision.
     */
    private void checkDisableAddConditionButton() {
        boolean isCPrefix = true;
        boolean isCLengthEquals = false;
        boolean isCShorterThan = false;
        boolean isCLongerThan = false;

        List<RuleCondition> conditions = mRule.getConditions();
        for (RuleCondition condition : conditions) {
            switch (condition.getType()) {
                case 1:
                case 2:
                case 3:
                    isCPrefix = false;
                    break;

                case 4:
                    isCLengthEquals = true;
                    break;

                case 5:
                    isCShorterThan = true;
                    break;

                case 6:
                    isCLongerThan = true;
                    break;
            }
        }

        if (isCPrefix || (!isCLengthEquals && (!isCShorterThan || !isCLongerThan))) {
            mButtonAddCondition.setVisibility(View.VISIBLE);
        } else {
            mButtonAddCondition.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same corner scheme as fillConditionsBackground, applied to the action rows.
     */
    private void fillActionsBackground() {
        int nControls = mListActionsView.getChildCount();

        // set backgrounds of action views
        int first = -1;
        int last = -1;

        for (int i = 0; i < nControls; i++) {
            View child = mListActionsView.getChildAt(i);
            child.setPadding(10,3,10,3);
            if (child.getVisibility() == View.VISIBLE) {
                if (first == -1) {
                    first = i;
                } else {
                    child.setBackgroundResource(R.drawable.no_rounded_bg);
                    last = i;
                }
            }
        }

        if (first != -1) {
            if (last == -1) {
                mListActionsView.getChildAt(first).setBackgroundResource(R.drawable.rounded_bg);
            } else {
                mListActionsView.getChildAt(first).setBackgroundResource(R.drawable.top_rounded_bg);
                mListActionsView.getChildAt(last).setBackgroundResource(R.drawable.bottom_rounded_bg);
            }
        }
    }

    /**
     * Uses the same checks as prepareShowActionDialog but does not look at mType. The button stays
     * visible while replace can still be offered (a condition of type 1 to 3 exists and there is
     * no replace yet), or while any of prepend, append, try others, dial-out account or
     * dial-action override is missing. Header actions never affect it. Having all five of those
     * and no prefix-type condition hides it.
     */
    private void checkDisableAddActionButton() {
        boolean isAReplace = false;
        boolean isAPrepend = false;
        boolean isAAppend = false;
        boolean isATryOthers = false;
        boolean isADialOutAccount = false;
        boolean isADialAction = false;

        List<RuleAction> actions = mRule.getActions();
        for (RuleAction action : actions) {
            switch (action.getType()) {
                case 1:
                    isAReplace = true;
                    break;
                case 2:
                    isAPrepend = true;
                    break;
                case 3:
                    isAAppend = true;
                    break;
                case 4:
                    isATryOthers = true;
                    break;
                case 6:
                    isADialOutAccount = true;
                    break;
                case 8:
                    isADialAction = true;
                    break;
            }
        }

        boolean showAddAction = false;
        for (RuleCondition condition : mRule.getConditions()) {
            switch (condition.getType()) {
                case 1:
                case 2:
                case 3:
                    showAddAction = true;
                    break;
            }
        }

        if ((showAddAction && !isAReplace) || !isAPrepend || !isAAppend || !isATryOthers || !isADialOutAccount || !isADialAction) {
            mButtonAddAction.setVisibility(View.VISIBLE);
        } else {
            mButtonAddAction.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs before the conditions dialog is shown and sets which choices it offers from the
     * conditions already in mRule. The prefix group is hidden once start-with (1) or equals (3)
     * exists; does-not-start-with (2) doesn't count here. For length choices, length-equals hides
     * the whole length group, while shorter-than or longer-than each hide their own row and also
     * the length-equals row. With only shorter-than present, just longer-than remains in that
     * group.
     */
    public void prepareShowConditionsDialog() {
        boolean isCStartWith = true;
        boolean isCLengthEquals = false;
        boolean isCShorterThan = false;
        boolean isCLongerThan = false;
        boolean isCNetWorkType = false;

        List<RuleCondition> conditions = mRule.getConditions();
        for (RuleCondition condition : conditions) {
            switch (condition.getType()) {
                case 1:
                case 3:
                    isCStartWith = false;
                    break;

                case 4:
                    isCLengthEquals = true;
                    break;

                case 5:
                    isCShorterThan = true;
                    break;

                case 6:
                    isCLongerThan = true;
                    break;

                case 7:
                    isCNetWorkType = true;
                    break;
            }
        }

        if (isCStartWith) {
            mConditionsPrefix.setVisibility(View.VISIBLE);
        } else {
            mConditionsPrefix.setVisibility(View.GONE);
        }

        if (isCLengthEquals) {
            mConditionsLength.setVisibility(View.GONE);
        } else {
            mConditionsLength.setVisibility(View.VISIBLE);
        }

        // Each button's parent row is hidden, not the button alone, so its surrounding layout goes
        // with it.
        View viewSTL = (View) mConditionsLength.findViewById(R.id.shorter_than).getParent();
        View viewLE = (View) mConditionsLength.findViewById(R.id.length_equals).getParent();
        View viewLT = (View) mConditionsLength.findViewById(R.id.longer_than).getParent();
        if (isCShorterThan) {
            viewSTL.setVisibility(View.GONE);
        } else {
            viewSTL.setVisibility(View.VISIBLE);
        }

        if (isCLongerThan) {
            viewLT.setVisibility(View.GONE);
        } else {
            viewLT.setVisibility(View.VISIBLE);
        }

        if (isCShorterThan || isCLongerThan) {
            viewLE.setVisibility(View.GONE);
        } else {
            viewLE.setVisibility(View.VISIBLE);
        }

        if (isCNetWorkType) {
            mConditionNetworkType.setVisibility(View.GONE);
        } else {
            mConditionNetworkType.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the action choices mRule already has, so each of these types can be added only once.
     * Replace is offered only after a start-with, does-not-start-with or equals condition exists.
     * The set-header choice is never touched here, so several headers can be added.
     */
    public void prepareShowActionDialog() {
        boolean isAReplace = false;
        boolean isAPrepend = false;
        boolean isAAppend = false;
        boolean isATryOthers = false;
        boolean isADialOutAccount = false;
        boolean isADialAction = false;

        List<RuleAction> actions = mRule.getActions();
        for (RuleAction action : actions) {
            switch (action.getType()) {
                case 1:
                    isAReplace = true;
                    break;
                case 2:
                    isAPrepend = true;
                    break;
                case 3:
                    isAAppend = true;
                    break;
                case 4:
                    isATryOthers = true;
                    break;
                case 6:
                    isADialOutAccount = true;
                    break;
                case 8:
                    isADialAction = true;
                    break;
            }
        }

        View viewROW = (View) (mActionsDialogView.findViewById(R.id.replace_with)).getParent();
        View viewPRE = (View) (mActionsDialogView.findViewById(R.id.prepend)).getParent();
        View viewAPP = (View) (mActionsDialogView.findViewById(R.id.append)).getParent();
        View viewTO = (View) (mActionsDialogView.findViewById(R.id.try_others)).getParent();
        View viewODOA = (View) (mActionsDialogView.findViewById(R.id.override_dial_out_account)).getParent();
        View viewODA = (View) (mActionsDialogView.findViewById(R.id.override_dial_action)).getParent();

        boolean showAddAction = false;
        for (RuleCondition condition : mRule.getConditions()) {
            switch (condition.getType()) {
                case 1:
                case 2:
                case 3:
                    showAddAction = true;
                    break;
            }
        }

        if (showAddAction && !isAReplace) {
            viewROW.setVisibility(View.VISIBLE);
        } else {
            viewROW.setVisibility(View.GONE);
        }

        if (isAPrepend) {
            viewPRE.setVisibility(View.GONE);
        } else {
            viewPRE.setVisibility(View.VISIBLE);
        }

        if (isAAppend) {
            viewAPP.setVisibility(View.GONE);
        } else {
            viewAPP.setVisibility(View.VISIBLE);
        }

        if (isATryOthers) {
            viewTO.setVisibility(View.GONE);
        } else {
            viewTO.setVisibility(View.VISIBLE);
        }

        // The dial-out account override needs an mType other than 0 and 1; the dial-action
        // override only needs an mType other than 1.
        if (mType!=1 && mType !=0 && !isADialOutAccount) {
            viewODOA.setVisibility(View.VISIBLE);
        } else {
            viewODOA.setVisibility(View.GONE);
        }

        if (mType!=1 && !isADialAction) {
            viewODA.setVisibility(View.VISIBLE);
        } else {
            viewODA.setVisibility(View.GONE);
        }
    }

    /**
     * Every row shares this menu. Which entry the delete applies to comes from the long-click
     * fields, not from v.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        menu.clear();
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.number_rewriting, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * On delete, removes the first entry of the recorded type from the flagged list and then its
     * row. For example, a long press on the shorter-than row records 5 with the condition flag,
     * and delete drops the first condition of type 5 and the row tagged shorter_than. The type and
     * flags are reset afterwards, so a later delete without a new long press removes nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item){
        if (item.getItemId() == R.id.menu_nrewrite_delete){

            // delete rule item
            if (mConditionIsSelectedToDeleted) {
                // find condition item, will be removed
                RuleCondition condition = null;
                List<RuleCondition> conditions = mRule.getConditions();
                for (RuleCondition c : conditions) {
                    if (c.getType() == mSelectedToDeleteType) {
                        condition = c;
                        break;
                    }
                }
                if (condition != null) {
                    // The entry leaves the list before its row is removed, so removeConditionView
                    // sees the new count when it updates the placeholder and the add button.
                    conditions.remove(condition);
                    removeConditionView(condition.getType());
                }
                mConditionIsSelectedToDeleted = false;
            }
            if (mActionIsSelectedToDeleted) {
                // find action item, will be removed
                RuleAction action = null;
                List<RuleAction> actions = mRule.getActions();
                for (RuleAction a : actions) {
                    if (a.getType() == mSelectedToDeleteType) {
                        action = a;
                        break;
                    }
                }
                if (action != null) {
                    actions.remove(action);
                    removeActionView(action.getType());
                }
                mActionIsSelectedToDeleted = false;
            }

            mSelectedToDeleteType = -1;
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Maps a condition code to its tag and removes the first row carrying it. An unknown code
     * removes no row but still refreshes the placeholder and the add button.
     */
    private void removeConditionView(int t) {
        View itemView;

        switch (t) {
            case 1:
                itemView = mListConditionsView.findViewWithTag(TAG_START_WITH);
                break;
            case 2:
                itemView = mListConditionsView.findViewWithTag(TAG_DOES_NOT_START_WITH);
                break;
            case 3:
                itemView = mListConditionsView.findViewWithTag(TAG_EQUALS);
                break;
            case 4:
                itemView = mListConditionsView.findViewWithTag(TAG_LENGTH_EQUALS);
                break;
            case 5:
                itemView = mListConditionsView.findViewWithTag(TAG_SHORTER_THAN);
                break;
            case 6:
                itemView = mListConditionsView.findViewWithTag(TAG_LONGER_THAN);
                break;
            case 10:
                itemView = mListConditionsView.findViewWithTag(TAG_IS_NUMERIC);
                break;
            case 7:
                itemView = mListConditionsView.findViewWithTag(TAG_NETWORK_TYPE);
                break;
            default:
                itemView = null;
        }

        if (itemView != null) {
            mListConditionsView.removeView(itemView);
            fillConditionsBackground();
        }

        if (mRule.getConditions().size() == 0) {
            mTextNoConditions.setVisibility(View.VISIBLE);
        }

        checkDisableAddConditionButton();
    }

    /**
     * With several header rows, the first one is removed. That matches the first header entry
     * removed from the list, because rows follow list order.
     */
    private void removeActionView(int t) {
        View itemView;

        switch (t) {
            case 1:
                itemView = mListActionsView.findViewWithTag(TAG_REPLACE_WITH);
                break;
            case 2:
                itemView = mListActionsView.findViewWithTag(TAG_PREPEND);
                break;
            case 3:
                itemView = mListActionsView.findViewWithTag(TAG_APPEND);
                break;
            case 4:
                itemView = mListActionsView.findViewWithTag(TAG_TRY_OTHERS);
                break;
            case 6:
                itemView = mListActionsView.findViewWithTag(TAG_OVERRIDE_DIAL_OUT_ACCOUNT);
                break;
            case 8:
                itemView = mListActionsView.findViewWithTag(TAG_OVERRIDE_DIAL_ACTION);
                break;
            case 9:
                itemView = mListActionsView.findViewWithTag(TAG_SET_HEADER);
                break;
            default:
                itemView = null;
        }

        if (itemView != null) {
            mListActionsView.removeView(itemView);
            fillActionsBackground();
        }

        if (mRule.getActions().size() == 0) {
            mTextNoActions.setVisibility(View.VISIBLE);
        }

        checkDisableAddActionButton();
    }

    /**
     * The body's container is cast to FrameLayout and emptied, which frees the body for the next
     * setView.
     */
    private void removeFromParent(View c) {
        if (c.getParent() != null) {
            ((FrameLayout) c.getParent()).removeAllViews();
        }
    }

    /**
     * Sets the width to 80% of the screen width, truncated, so 1080 px gives 864; the height wraps
     * the content.
     */
    private void setDialogWidth(AlertDialog dialog) {
        dialog.getWindow().setLayout((int)(AndroidUtil.getScreenWidth() * 0.8), LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Copies typed values into mRule first, because rows never write back on their own. Only a new
     * rule is added to the set, since in edit mode mRule was taken from it by index. The result
     * carries the whole set's rules as text, under the same key the intent used.
     */
    @Override
    protected void saveAndClose() {

        saveRuleParams();

        if (!mModeEdit){
            if (mNRewriting != null) {
                mNRewriting.addRule(mRule);
            }
        }

        Intent intent = new Intent();
        intent.putExtra("INTENT_EXTRA_REWRITING_DATA", mNRewriting.getRules().toString());
        this.setResult(RESULT_OK, intent);

        mNRewriting = null;
        super.saveAndClose();
    }

    /**
     * Returns the rule editor layout for RewritingBase to place.
     */
    @Override
    protected View createContent() {
        return getLayoutInflater().inflate(R.layout.rewriting_edit_rule, null);
    }

    /**
     * saveRuleParams runs first so that the values typed so far are in the snapshot. The snapshot
     * holds only this rule and goes under the key onCreate reads after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        saveRuleParams();

        NRewriting nrw = new NRewriting(REWRITING_NODE);
        nrw.addRule(mRule);

        outState.putString("INTENT_EXTRA_REWRITING_DATA", nrw.getRules().toString());
    }

    /**
     * Copies each row's current input into its entry's param, finding condition rows and most
     * action rows by tag. Empty or null input is stored as an empty string. Entries whose type has
     * no case here, or whose row isn't found, are left unchanged.
     */
    private void saveRuleParams() {

        for (RuleCondition  condition : mRule.getConditions()) {

            View itemView;
            switch (condition.getType()) {
                case 1:
                    itemView = mListConditionsView.findViewWithTag(TAG_START_WITH);
                    break;
                case 2:
                    itemView = mListConditionsView.findViewWithTag(TAG_DOES_NOT_START_WITH);
                    break;
                case 3:
                    itemView = mListConditionsView.findViewWithTag(TAG_EQUALS);
                    break;
                case 4:
                    itemView = mListConditionsView.findViewWithTag(TAG_LENGTH_EQUALS);
                    break;
                case 5:
                    itemView = mListConditionsView.findViewWithTag(TAG_SHORTER_THAN);
                    break;
                case 6:
                    itemView = mListConditionsView.findViewWithTag(TAG_LONGER_THAN);
                    break;
                case 10:
                    itemView = mListConditionsView.findViewWithTag(TAG_IS_NUMERIC);
                    break;
                case 7:
                    itemView = mListConditionsView.findViewWithTag(TAG_NETWORK_TYPE);
                    break;
                default:
                    itemView = null;
                    break;
            }

            if (itemView != null) {
                String param = null;

                switch (condition.getType()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Types 1 to 6 read their typed text. Type 10 also reads its field, even
                        // though bindRuleItemView hides it.
                        EditText editTextParam= itemView.findViewById(R.id.param);
                        param = editTextParam.getText().toString();
                        condition.setParam(TextUtils.isEmpty(param) ? "" : param);
                        break;

                    case 10:
                        EditText paramText = itemView.findViewById(R.id.param);
                        param = paramText.getText().toString();
                        condition.setParam(TextUtils.isEmpty(param) ? "" : param);
                        break;

                    case 7:
                        Spinner spinner = itemView.findViewById(R.id.spinner);
                        // Network type stores the chosen label lowercased with Locale.ROOT, so the
                        // saved text doesn't depend on the device locale. addConditionView matches
                        // it back ignoring case.
                        param = spinner.getSelectedItem().toString().toLowerCase(Locale.ROOT);
                        break;
                }
                // Final write for every case; for network type it is the only write.
                condition.setParam(TextUtils.isEmpty(param) ? "" : param);
            }
        }

        // Each action is matched to its row by its type's tag, so one row per type is assumed;
        // findViewWithTag returns the first match. A rule may set several headers, so a header
        // action takes the row at its own place, as rows are kept in the actions' order.
        for (RuleAction action : mRule.getActions()) {
            View itemView;
            switch (action.getType()) {
                case 1:
                    itemView = mListActionsView.findViewWithTag(TAG_REPLACE_WITH);
                    break;
                case 2:
                    itemView = mListActionsView.findViewWithTag(TAG_PREPEND);
                    break;
                case 3:
                    itemView = mListActionsView.findViewWithTag(TAG_APPEND);
                    break;
                case 4:
                    itemView = mListActionsView.findViewWithTag(TAG_TRY_OTHERS);
                    break;
                case 6:
                    itemView = mListActionsView.findViewWithTag(TAG_OVERRIDE_DIAL_OUT_ACCOUNT);
                    break;
                case 8:
                    itemView = mListActionsView.findViewWithTag(TAG_OVERRIDE_DIAL_ACTION);
                    break;
                case 9:
                    itemView = mListActionsView.getChildAt(mRule.getActions().indexOf(action));
                    break;
                default:
                    itemView = null;
                    break;
            }

            if (itemView != null) {
                String param = null;
                switch (action.getType()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 9:
                        EditText editText = itemView.findViewById(R.id.param);
                        param = editText.getText().toString();
                        break;
                    case 8:
                        Spinner spinner = itemView.findViewById(R.id.spinner);
                        // Stores the dial action's id rather than the spinner position, so a saved
                        // value still maps to the right entry if DIAL_ACTIONS is reordered.
                        // addActionView maps it back with is().
                        param = DIAL_ACTIONS[spinner.getSelectedItemPosition()].id;
                        break;
                    case 6:
                        SwitchCompat alwaysAskSwitch = itemView.findViewById(R.id.switch_dial_out_account);
                        // Written as "1" or "0"; addActionView reads it back through Types.toBool.
                        if (alwaysAskSwitch.isChecked()){
                            param = "1";
                        } else {
                            param = "0";
                        }
                }
                action.setParam(TextUtils.isEmpty(param) ? "" : param);
            }
        }
    }
}
