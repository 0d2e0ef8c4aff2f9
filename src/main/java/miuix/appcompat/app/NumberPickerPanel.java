package miuix.appcompat.app;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.MarginLayoutParamsCompat;

import java.util.Locale;

import app.resources.ResourceIdTable;

import com.miui.torrera.R;

import miuix.pickerwidget.widget.NumberPicker;

/**
 * 带标题、展开状态和数值展示的数字选择面板。
 *
 * <p>面板内部 inflate 标题行和 {@link NumberPicker}，
 * 用户点击标题行或数值文本后展开或收起数字选择器；当前选中的数值会同步展示在数值文本中。
 *
 * <p>组件提供以下几类能力：
 * <ul>
 *     <li>配置范围：通过 {@link #setMinValue(int)} 和 {@link #setMaxValue(int)} 修改数字范围；</li>
 *     <li>配置展示文本：通过 {@link #setTitleText(String)}、{@link #setUnitText(String)} 修改标题和单位；</li>
 *     <li>配置数值：通过 {@link #setValue(int)} 和 {@link #getValue()} 同步当前选中值；</li>
 *     <li>控制展开：通过 {@link #collapse()} 和 {@link #expandIf(boolean)} 收起或按需展开面板；</li>
 *     <li>监听变化：通过 {@link ValueChangedListener}、{@link ValueConfirmedListener} 和 {@link ExpandStateListener} 感知选择过程。</li>
 * </ul>
 *
 * <p>面板支持通过 XML 属性初始化标题、选择器 label、单位、最小值、最大值和当前值。
 */
public class NumberPickerPanel extends LinearLayout {
    /**
     * Confirmation fires 300 ms after the last value change, and every new change restarts that
     * wait.
     */
    private static final long CONFIRM_DELAY = 300L;

    /**
     * 数值发生变化时的回调。
     */
    public interface ValueChangedListener {
        /**
         * 数字选择器数值更新后触发。
         *
         * @param panel 当前面板实例。
         * @param value 当前选中的数值。
         */
        void onValueChanged(NumberPickerPanel panel, int value);
    }

    /**
     * 数值最终确认时的回调。
     *
     * <p>这里采用延迟确认，用户快速滚动时只在停止变化后确认最终值。
     */
    public interface ValueConfirmedListener {
        /**
         * 数值稳定后触发。
         *
         * @param panel 当前面板实例。
         * @param value 最终确认的数值。
         */
        void onValueConfirmed(NumberPickerPanel panel, int value);
    }

    /**
     * 展开状态变化时的回调。
     */
    public interface ExpandStateListener {
        /**
         * 面板展开状态变化后触发。
         *
         * @param expanded 变化后的展开状态，{@code true} 表示已展开。
         */
        void onExpandStateChanged(boolean expanded);
    }

    /**
     * 标题栏区域。
     *
     * <p>点击该区域会切换展开状态。
     */
    private View headerView;
    /** 标题文本视图。 */
    private TextView titleView;
    /** 当前数值展示视图，点击同样会切换展开状态。 */
    private TextView valueView;
    /** 包含 {@link NumberPicker} 的展开区域。 */
    private LinearLayout contentLayout;
    /** 用于选择数值的数字选择器。 */
    private NumberPicker numberPicker;

    /** 外部传入的回调，由内部 listener 转发。 */
    private ValueChangedListener valueChangedListener;
    private ValueConfirmedListener valueConfirmedListener;
    private ExpandStateListener expandStateListener;

    /** 追加在数值后的单位文本。 */
    private String unitText;
    /** 传递给内部 {@link NumberPicker#setLabel(String)} 的 label。 */
    private String pickerLabel;
    /** 记录当前是否处于展开状态。 */
    private boolean expanded = false;
    /** 延迟确认 {@link ValueConfirmedListener} 的待执行任务。 */
    private Runnable confirmRunnable;

    /**
     * XML 直接创建面板时使用的入口，根据 XML 属性初始化面板内容。
     *
     * @param context 用户控件 inflate 时传入的 context。
     * @param attrs 用于属性索引的 AttributeSet。
     */
    public NumberPickerPanel(Context context, @Nullable AttributeSet attrs) {
        // Passes defStyleAttr 0, so only the attributes in the XML and the theme apply.
        this(context, attrs, 0);
    }

    /**
     * NumberPickerPanel 的构造入口，负责 inflate 内部布局、绑定交互并读取 XML 属性，面板初始为收起状态。
     *
     * @param context 用户控件 inflate 时传入的 context。
     * @param attrs 用于属性索引的 AttributeSet。
     * @param defStyleAttr 主题样式属性。
     */
    public NumberPickerPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        // initViews must run first, because bindListeners and applyAttributes dereference the
        // views it looks up.
        initViews(context);
        bindListeners();
        applyAttributes(context, attrs);
        // Runs even when attrs is null, so the text always shows the picker's starting value.
        updateValueText();
    }

    /**
     * 从 XML 读取面板属性。
     *
     * @param context 构造时传入的 context。
     * @param attrs XML 属性；为 {@code null} 时不做处理。
     */
    private void applyAttributes(Context context, AttributeSet attrs) {
        // Without attributes the panel keeps the 1..10 range set in initViews, no unit and no
        // label.
        if (attrs == null) {
            return;
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPanel);
        try {
            String titleText = typedArray.getString(R.styleable.NumberPickerPanel_title);
            // An empty or missing title leaves whatever text the inflated layout already has.
            if (!TextUtils.isEmpty(titleText)) {
                titleView.setText(titleText);
            }
            // Stored even when null; updateValueText then shows the bare number.
            unitText = typedArray.getString(R.styleable.NumberPickerPanel_unit);

            pickerLabel = typedArray.getString(R.styleable.NumberPickerPanel_label);
            if (!TextUtils.isEmpty(pickerLabel)) {
                numberPicker.setLabel(pickerLabel);
            }

            int min = typedArray.getInt(R.styleable.NumberPickerPanel_minValue, 1);
            int max = typedArray.getInt(R.styleable.NumberPickerPanel_maxValue, 10);
            // With no value attribute the picker starts at the minimum, e.g. min 3 with no value
            // gives 3.
            int value = typedArray.getInt(R.styleable.NumberPickerPanel_value, min);

            // Range first, value last, so the value is applied against the final min and max.
            numberPicker.setMinValue(min);
            numberPicker.setMaxValue(max);
            numberPicker.setValue(value);
            updateValueText();
        } finally {
            // recycle sits in finally so the TypedArray is returned even if reading an attribute
            // throws.
            typedArray.recycle();
        }
    }

    /**
     * 绑定面板交互回调，处理展开状态更新、值改变即时通知、以及延迟确认等基础交互。
     */
    private void bindListeners() {
        headerView.setOnClickListener(v -> toggleExpanded());
        // The header and the value text both toggle, so a tap on either flips the state once.
        valueView.setOnClickListener(v -> toggleExpanded());
        numberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // 立即刷新数值文本并通知外部
            updateValueText();
            // Gets newVal from the picker callback as it happens, with no debounce.
            if (valueChangedListener != null) {
                valueChangedListener.onValueChanged(this, newVal);
            }
            // A runnable is only posted if a confirm listener is set when the change happens; one
            // set later gets nothing for earlier changes.
            if (valueConfirmedListener != null) {
                if (confirmRunnable != null) {
                    // Dropping the previous pending runnable makes rapid changes within 300 ms
                    // produce a single confirmation.
                    numberPicker.removeCallbacks(confirmRunnable);
                }
                // 延迟确定值，避免滚动时触发过多确定操作。
                confirmRunnable = () -> {
                    // Checked again because the listener can be cleared during the delay.
                    if (valueConfirmedListener != null) {
                        // Reads the picker at fire time, so the value reported is the one left
                        // after the last change.
                        valueConfirmedListener.onValueConfirmed(this, numberPicker.getValue());
                    }
                };
                // Posted and removed on the same view, so removeCallbacks finds the earlier
                // runnable.
                numberPicker.postDelayed(confirmRunnable, CONFIRM_DELAY);
            }
        });
    }

    /**
     * 查找 inflate 后内部布局中的子 View，并把内部 NumberPicker 初始化为默认范围 1..10。
     *
     * @param context 用于 inflate 内部布局的 context。
     */
    private void initViews(Context context) {
        // attachToRoot is true, so the inflated children become direct children of this panel.
        LayoutInflater.from(context).inflate(R.layout.number_picker_panel, this, true);

        headerView = findViewById(ResourceIdTable.panelHeader);
        titleView = findViewById(ResourceIdTable.panelTitle);
        valueView = findViewById(ResourceIdTable.panelValue);
        contentLayout = findViewById(ResourceIdTable.panelContent);
        numberPicker = findViewById(ResourceIdTable.panelPicker);

        // 默认范围，XML 属性会在之后覆盖
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(10);
        // Starts hidden to match expanded = false.
        contentLayout.setVisibility(GONE);

        // Posted so the header has been laid out and getWidth returns a real value.
        headerView.post(this::updateTitleWidths);
    }

    /**
     * 切换展开状态，展开时显示数字选择器。
     */
    private void toggleExpanded() {
        // Only this path notifies ExpandStateListener; collapse and expandIf change the state
        // silently.
        expanded = !expanded;
        contentLayout.setVisibility(expanded ? VISIBLE : GONE);
        valueView.setSelected(expanded);
        if (expandStateListener != null) {
            expandStateListener.onExpandStateChanged(expanded);
        }
    }

    /**
     * 根据标题栏可用宽度为标题和数值视图设置 maxWidth：标题最多占 2/3，数值最多占 1/3。
     */
    private void updateTitleWidths() {
        // 先解除宽度限制
        titleView.setMaxWidth(Integer.MAX_VALUE);
        // Limits are cleared first so an earlier, narrower limit does not carry into the new
        // layout.
        valueView.setMaxWidth(Integer.MAX_VALUE);

        // A second post lets a layout pass with the cleared limits run before the header width is
        // read.
        headerView.post(() -> {
            int headerWidth = headerView.getWidth();
            int padding = headerView.getPaddingStart() + headerView.getPaddingEnd();
            ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
            ViewGroup.MarginLayoutParams valueParams = (ViewGroup.MarginLayoutParams) valueView.getLayoutParams();
            int margins = MarginLayoutParamsCompat.getMarginStart(titleParams) + MarginLayoutParamsCompat.getMarginEnd(
                    titleParams) + MarginLayoutParamsCompat.getMarginStart(
                    valueParams) + MarginLayoutParamsCompat.getMarginEnd(valueParams);
            int contentWidth = headerWidth - padding - margins;
            // Zero or less means the header is not laid out yet or is too narrow; the limits then
            // stay cleared.
            if (contentWidth <= 0) {
                return;
            }
            // Integer division, e.g. 301 px gives title 200 and value 100, up to 2 px below the
            // total.
            int titleMax = contentWidth * 2 / 3;
            int valueMax = contentWidth / 3;
            titleView.setMaxWidth(titleMax);
            valueView.setMaxWidth(valueMax);
        });
    }

    /**
     * 根据单位文本更新右侧数值文案。
     */
    private void updateValueText() {
        int value = numberPicker.getValue();
        if (!TextUtils.isEmpty(unitText)) {
            // Locale.ROOT keeps ASCII digits in every locale; value 5 with unit "kg" shows "5kg",
            // with no space.
            valueView.setText(String.format(Locale.ROOT, "%d%s", value, unitText));
        } else {
            valueView.setText(String.valueOf(value));
        }
    }

    /**
     * 获取内部 {@link NumberPicker} 当前选中的数值。
     *
     * @return 当前选中值。
     */
    public int getValue() {
        return numberPicker.getValue();
    }

    /**
     * 收起面板，并取消数值文本的选中状态，不触发展开状态回调。
     */
    public void collapse() {
        // No ExpandStateListener call here, unlike toggleExpanded.
        expanded = false;
        valueView.setSelected(false);
        contentLayout.setVisibility(GONE);
    }

    /**
     * 根据条件按需展开面板。
     *
     * @param expand 是否需要展开；传入 {@code false} 时不改变当前展开状态。
     */
    public void expandIf(boolean expand) {
        // false leaves an expanded panel expanded; it does not collapse it.
        if (expand) {
            expanded = true;
            contentLayout.setVisibility(VISIBLE);
            valueView.setSelected(true);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The header width can change with orientation or screen size, so the limits are
        // recomputed.
        updateTitleWidths();
    }

    /**
     * 设置内部 {@link NumberPicker} 的最大值，未设置时使用默认范围。
     *
     * @param maxValue 选择器最大值。
     */
    public void setMaxValue(int maxValue) {
        // The value text is refreshed here, since the picker may clamp its value to the new range.
        numberPicker.setMaxValue(maxValue);
        updateValueText();
    }

    /**
     * 设置内部 {@link NumberPicker} 的最小值，未设置时使用默认范围。
     *
     * @param minValue 选择器最小值。
     */
    public void setMinValue(int minValue) {
        numberPicker.setMinValue(minValue);
        updateValueText();
    }

    /**
     * 设置面板展开状态变化监听器。
     *
     * @param listener 外部回调；传入 {@code null} 可直接移除。
     */
    public void setOnExpandStateChangedListener(@Nullable ExpandStateListener listener) {
        expandStateListener = listener;
    }

    /**
     * 设置数值实时变化监听器；传入 {@code null} 可直接移除。
     *
     * @param listener 外部监听器。
     */
    public void setOnValueChangedListener(@Nullable ValueChangedListener listener) {
        valueChangedListener = listener;
    }

    /**
     * 设置延迟确认监听器；传入 {@code null} 可直接移除。
     *
     * @param listener 外部监听器。
     */
    public void setOnValueConfirmedListener(@Nullable ValueConfirmedListener listener) {
        valueConfirmedListener = listener;
    }

    /**
     * 设置内部 {@link NumberPicker} 的 label，通过代码而非依赖xml属性绑定。
     *
     * @param label picker label。
     */
    public void setPickerLabel(@Nullable String label) {
        pickerLabel = label;
        // Forwarded even when null or empty, whereas applyAttributes skips an empty label.
        numberPicker.setLabel(label);
    }

    /**
     * 设置标题栏左侧标题文本。
     *
     * @param titleText 标题文本。
     */
    public void setTitleText(@Nullable String titleText) {
        titleView.setText(titleText);
    }

    /**
     * 更新面板右侧数字的单位后缀。
     *
     * @param unitText 单位文本。
     */
    public void setUnitText(@Nullable String unitText) {
        this.unitText = unitText;
        updateValueText();
    }

    /**
     * 设置内部 {@link NumberPicker} 当前显示的数值。
     *
     * @param value 新的数值。
     */
    public void setValue(int value) {
        numberPicker.setValue(value);
        // Refreshed directly instead of relying on the picker's change callback.
        updateValueText();
    }
}
