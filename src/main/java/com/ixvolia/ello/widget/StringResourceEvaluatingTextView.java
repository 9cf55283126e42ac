package com.ixvolia.ello.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that automatically evaluates string resources embedded in the given text.  Resource references are
 * prefixed with # and matches the resource name.  For example of you had a resource named my_string, you would
 * reference it using #my_string.
 */
@SpacerView.DontObfuscate
public class StringResourceEvaluatingTextView extends TextView
{
  public StringResourceEvaluatingTextView(Context context)
  {
    this(context, null);
  }

  public StringResourceEvaluatingTextView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public StringResourceEvaluatingTextView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    evaluateCurrentText();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public StringResourceEvaluatingTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
    evaluateCurrentText();
  }

  /**
   * Null or empty text is skipped. Non-empty text goes through setText, and so through the
   * override below.
   */
  private void evaluateCurrentText()
  {
    // evaluate any inline string replacements
    if (!TextUtils.isEmpty(getText()))
    {
      CharSequence text = getText();
      setText(StringUtil.evaluate(getContext(), text));
    }
  }

  /**
   * TextView's other setText(CharSequence) overloads end here, so text set through them is
   * evaluated as well.
   */
  @Override
  public void setText(CharSequence text, BufferType type)
  {
    super.setText(text == null ? null : StringUtil.evaluate(getContext(), text), type);
  }

  public void setTextAndEvaluate(int resId)
  {
    // Calls super directly so the override above does not evaluate the already evaluated text a
    // second time.
    super.setText(StringUtil.evaluateResource(getContext(), resId), BufferType.SPANNABLE);
  }

  public void setTextAndEvaluate(CharSequence text)
  {
    super.setText(StringUtil.evaluate(getContext(), text), BufferType.SPANNABLE);
  }
}
