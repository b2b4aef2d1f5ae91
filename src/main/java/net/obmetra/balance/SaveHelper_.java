/*
 * Fills SaveHelper's string resources and context from a given context and looks up FileManager
 * and DataSerializer through their getInstance_ methods; each getInstance_ call makes a new
 * helper, and rebind re-reads everything for another context.
 */
package net.obmetra.balance;

import android.content.Context;
import android.content.res.Resources;

import net.obmetra.balance.xml.DataSerializer_;

public final class SaveHelper_
    extends SaveHelper
{
    private Context context_;

    private SaveHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static SaveHelper_ getInstance_(Context context) {
        return new SaveHelper_(context);
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        file_not_saved = resources_.getString(R.string.file_not_saved);
        file_saved = resources_.getString(R.string.file_saved);
        ctx = context_;
        fileManager = FileManager_.getInstance_(context_);
        ds = DataSerializer_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
