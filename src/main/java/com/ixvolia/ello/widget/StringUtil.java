package com.ixvolia.ello.widget;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.ixvolia.ello.R;
import com.selnevan.ello.log.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A util class that can be used for evaluating special tags embedded in string resources.
 * <p/>
 * @see com.ixvolia.ello.widget.StringResourceEvaluatingTextView
 */
public class StringUtil
{
  /**
   * Matches '#' followed by word characters when no backslash comes right before it. Group 1 is
   * the name: "Hi #app_name" yields app_name. In "\#tag" nothing matches, and the backslash stays
   * in the text.
   */
  private static Pattern pattern = Pattern.compile("(?<!\\\\)#(\\w+)");

  /**
   * Will look up the given string resource and evaluate it for any string references.
   * @param context The application context.
   * @param stringResourceId The string resource to evaluate.
   * @return The evaluated string.
   */
  public static CharSequence evaluateResource(Context context, int stringResourceId)
  {
    return evaluateNested(context, getResourceText(context, stringResourceId), null);
  }

  /**
   * Will evaluate the given string for any string references.
   * @param context The application context.
   * @param text The string to evaluate.
   * @return The evaluated string.
   */
  public static CharSequence evaluate(Context context, CharSequence text)
  {
    return evaluateNested(context, text, null);
  }

  /**
   * visitedReferences holds only the chain of names being expanded right now. A name can appear
   * twice side by side ("#b #b"), but a name reached again through its own expansion throws.
   */
  private static CharSequence evaluateNested(Context context, CharSequence text, List<String> visitedReferences)
  {
    SpannableStringBuilder textBuffer = new SpannableStringBuilder(text);
    if (visitedReferences == null)
    {
      visitedReferences = new ArrayList<String>();
    }

    Matcher matcher = pattern.matcher(text);
    while (matcher.find())
    {
      // get the resource name
      String resourceName = matcher.group(1);

      // detect a circular reference
      if (visitedReferences.contains(resourceName))
      {
        // The message lists the chain of names being expanded when the repeat was found.
        throw new IllegalStateException("Circular reference in string resource: " +
            TextUtils.join(", ", visitedReferences));
      }

      // lookup the string resource
      CharSequence value = lookupStringResource(context, resourceName);
      if (value == null)
      {
        // not a string resource name, so leave it as it is and search on from after it
        continue;
      }
      visitedReferences.add(resourceName);

      // evaluate that string
      value = evaluateNested(context, value, visitedReferences);

      // replace the reference with the resource value
      textBuffer = textBuffer.replace(matcher.start(), matcher.end(), value);

      // Replacing text shifts the offsets, so the search starts again from the beginning of the
      // updated buffer.
      matcher = pattern.matcher(textBuffer);
      visitedReferences.remove(resourceName);
    }

    return textBuffer;
  }

  private static CharSequence lookupStringResource(Context context, String resourceName)
  {
    int resourceId = 0;

    try
    {
      // The id is read by reflection from the static R.Strings field with this name. Any failure,
      // such as no such field, leaves it at 0.
      resourceId = R.string.class.getField(resourceName).getInt(null);
    }
    catch (Exception ex)
    {
      AppLog.logException("SmartChat:StringUtil", "Failed to get resource id for string resource named " +
          resourceName, ex);
    }

    CharSequence value;
    if (resourceId != 0)
    {
      value = getResourceText(context, resourceId);
    }
    else
    {
      // no such resource, so return null
      AppLog.logTrace("SmartChat:StringUtil", "Failed to get resource id for string resource named " +
          resourceName);
      value = null;
    }

    return value;
  }

  private static CharSequence getResourceText(Context context, int stringResourceId)
  {
    CharSequence value;// check if the resource is embedded html
    value = context.getText(stringResourceId);
    String stringValue = value.toString();
    // Only text that starts with this exact prefix is parsed as HTML. Any other text keeps its
    // spans from getText.
    if (stringValue.startsWith("![CDATA["))
    {
      value = Html.fromHtml(stringValue);
    }
    return value;
  }
}
