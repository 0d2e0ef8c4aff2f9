/*
 * Holds a glass-material effect and a shadow effect, both aimed at its first child and each
 * created on first use. setFloatingMode turns on one of the two on enable and turns off whichever
 * is on on disable.
 */
package miuix.appcompat.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import effect.DeviceCheck;

public class SearchModeStubView extends LinearLayout {
    private SearchViewMaterialImpl materialImpl;
    private SearchViewShadowImpl shadowImpl;
    public SearchModeStubView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Built on first use. It captures the first child at that moment and turns off clipping on it.
     */
    private void ensureMaterialImpl() {
        if (materialImpl == null) {
            materialImpl = new SearchViewMaterialImpl(getMaterialTargetParent());
        }
    }

    private void ensureShadowImpl() {
        if (shadowImpl == null) {
            shadowImpl = new SearchViewShadowImpl(getMiShadowTargetParent());
        }
    }

    /**
     * @return 是否启用Glass动画
     */
    public boolean isMaterialEnabled() {
        ensureMaterialImpl();
        return materialImpl.isEnabled();
    }
    /**
     * @return 是否启用shadow
     */
    public boolean isShadowEnabled() {
        ensureShadowImpl();
        return shadowImpl.isEnabled();
    }

    /**
     * 获取Glass效果的目标父容器
     * [返回第一个子View作为Glass效果的容器]
     */
    public ViewGroup getMaterialTargetParent() {
        // The cast requires the first child to be a ViewGroup.
        return (ViewGroup) getChildAt(0);
    }

    /**
     * 获取MiShadow效果的目标父容器。
     * [返回与MaterialTarget相同的容器]
     */
    public ViewGroup getMiShadowTargetParent() {
        return getMaterialTargetParent();

    }

    /**
     * [悬浮模式切换：设备偏好Glass时启用Glass效果，否则启用阴影]
     * @param enable true启用悬浮效果，false禁用悬浮效果
     */
    public void setFloatingMode(boolean enable) {
        if (enable) {
            // 启用悬浮效果：Glass或阴影二选一
            if (DeviceCheck.isMaterialPreferred(getContext())) {
                setMaterialEnabled(true);
            } else {
                setMiShadowEnabled(true);
            }
        } else {
            // 禁用悬浮效果：关闭已启用的Glass和阴影
            if (isMaterialEnabled()) {
                setMaterialEnabled(false);
            }
            if (isShadowEnabled()) {
                setMiShadowEnabled(false);
            }
        }
    }

    /**
     * 启用或禁用Glass材质动画效果
     * true表示开启动画效果，false表示关闭动画效果
     */
    public void setMaterialEnabled(boolean enabled) {
        ensureMaterialImpl();
        materialImpl.setEnabled(enabled);
    }


    /**
     * 启用或禁用MiShadow阴影效果
     */
    public void setMiShadowEnabled(boolean enabled) {
        ensureShadowImpl();
        shadowImpl.setEnabled(enabled);
    }

}
