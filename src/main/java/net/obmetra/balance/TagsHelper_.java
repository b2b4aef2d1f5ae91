/*
 * Only creates TagsHelper's preferences object from the given context; each getInstance_ call
 * builds a new helper, and rebind makes new preferences for another context.
 */
package net.obmetra.balance;

import android.content.Context;

public final class TagsHelper_
    extends TagsHelper
{
    private Context context_;

    private TagsHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static TagsHelper_ getInstance_(Context context) {
        return new TagsHelper_(context);
    }

    private void init_() {
        prefs = new BalancePrefs_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
