/*
 * Represents the current user as a value of a user field in search queries. getFieldValue resolves
 * to the resident user from CurrentUserResidence on each call, and the description and display
 * name are built from that user through localized messages. The context-taking filter and match
 * methods drop the context and delegate to inherited overloads, and findKeyWord locates this value
 * among the parsed keywords.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

public class MyFieldValue extends UserFieldValue {

    private String name;
    /**
     * Optional synonym; when it is null, getCategorizedSynonym falls back to the inherited one.
     */
    private MyFieldValue categorizedSynonym;

    public MyFieldValue(String key, @Nullable MyFieldValue categorizedSynonym, boolean shouldSuggest) {
        super(shouldSuggest);
        name = key;
        this.categorizedSynonym = categorizedSynonym;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Entity getFieldValue() {
        return CurrentUserResidence.getResident();
    }

    @Override
    public String getDescription() {
        // The description uses the user's visible name, while getDisplayName below reads the raw
        // fullName property.
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MyFieldValue.It_s_me_{0}", new Object[]{((UserImpl) DnqUtils.getPersistentClassInstance(getFieldValue(), "User")).getVisibleName(getFieldValue())});
    }

    @Override
    public String getDisplayName(BaseField filterGroup) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MyFieldValue.{0}_me", new Object[]{PrimitiveAssociationSemantics.get(getFieldValue(), "fullName", String.class, null)});
    }

    @Override
    public Iterable<Entity> filter(PredefinedField filterGroup, Context context, final Entity me) {
        return filter(filterGroup, me);
    }

    @Override
    public Boolean matchesIssue(final Entity it, PredefinedField filterGroup, Context context, final Entity me) {
        return matchesIssue(filterGroup, it, me);
    }

    @Override
    public BaseFieldValue getCategorizedSynonym() {
        return categorizedSynonym != null ? categorizedSynonym : super.getCategorizedSynonym();
    }

    @Nullable
    public static IFieldValue findKeyWord(final PrefixTrees keyWords) {
        return UserFieldValue.findKeyWord(keyWords, MyFieldValue.class,
                ((SingleUserFieldType) ServiceLocator.getBean("singleUserFieldType")).getMe(), "USER",
                CurrentUserResidence.getResident());
    }


}
