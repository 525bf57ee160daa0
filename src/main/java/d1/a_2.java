package d1;

import android.animation.ValueAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import q1.f_2;
import q1.g;

import u0.l_2;

/**
 * The kind value picks the branch. Kind 0 expects a BottomSheetBehavior as target. Any other kind
 * expects an l_2 and fades two of its views together.
 */
public final class a_2 implements ValueAnimator.AnimatorUpdateListener {
    public final int a;
    public final Object b;

    public a_2(int kind, Object target) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (this.a) {
            case 0:
                float floatValue = ((Float) animation.getAnimatedValue()).floatValue();
                g materialShapeDrawable = ((BottomSheetBehavior) this.b).d;
                if (materialShapeDrawable != null) {
                    f_2 materialShapeState = materialShapeDrawable.a;
                    // Unchanged values are skipped, so frames that repeat a value cause no extra
                    // invalidate.
                    if (materialShapeState.i != floatValue) {
                        materialShapeState.i = floatValue;
                        materialShapeDrawable.e = true;
                        materialShapeDrawable.invalidateSelf();
                        return;
                    }
                    return;
                }
                return;
            default:
                // The animated value is scaled to an alpha of 0 to 255, and the cast truncates.
                // For example, 0.5 gives 127.
                int floatValue2 = (int) (((Float) animation.getAnimatedValue()).floatValue() * 255.0f);
                l_2 alphaPair = (l_2) this.b;
                alphaPair.c.setAlpha(floatValue2);
                alphaPair.d.setAlpha(floatValue2);
                alphaPair.s.invalidate();
                return;
        }
    }
}
