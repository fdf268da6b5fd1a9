/*
 * Builds the template data for a notification about mail whose commands could not be used: the
 * recipient, the sender's address and an adapter over the parsed command list. The list adapter
 * gives templates the list's text and an iterator over selected commands. Each selected command is
 * wrapped in a second adapter that offers a presentation string and an error flag. Instances come
 * only from the static factory, because the constructor is private.
 */
package jetbrains.youtrack.mailbox.notifications;

import static jetbrains.youtrack.mailbox.notifications.References.COMMAND_LIST_REFERENCE;
import static jetbrains.youtrack.mailbox.notifications.References.FROM_EMAIL_REFERENCE;

import java.util.Iterator;

import jetbrains.charisma.smartui.commands.ICommand;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.notifications.model.FreemarkerData;

import org.jetbrains.annotations.NotNull;

public class MailboxBadCommandNotificationData extends FreemarkerData {

    private MailboxBadCommandNotificationData() {
    }

    public static MailboxBadCommandNotificationData create(@NotNull Entity to, String fromEmail, ICommandList list) {
        MailboxBadCommandNotificationData data = new MailboxBadCommandNotificationData();
        data.set("to", to);
        // The list is wrapped instead of set directly, so a template reads getText and
        // getBadCommands on the adapter rather than calling the command-list interface.
        data.set(COMMAND_LIST_REFERENCE, new CommandListAddapter(list));
        data.set(FROM_EMAIL_REFERENCE, fromEmail);
        return data;
    }

    /**
     * Returns the same wrapper that create sets, for callers that need only the adapter and not
     * the full notification data.
     */
    public static CommandListAddapter createAdapter(ICommandList list) {
        return new CommandListAddapter(list);
    }

    public static class CommandListAddapter {

        private ICommandList list;

        public CommandListAddapter(ICommandList list) {
            this.list = list;
        }

        public String getText() {
            return list.getText();
        }

        /**
         * Lazily filters the commands and then wraps each one that passes. Each call builds a new
         * iterator, so a template that walks the commands twice has to call this twice.
         */
        public Iterator<CommandAdapter> getBadCommands() {
            return Sequence.fromIterable(list.getCommands())
                    .where(new IWhereFilter<ICommand>() {
                        @Override
                        public boolean accept(ICommand cmd) {
                            // A command passes if it has an executor or is flagged as an error.
                            // For example, a command with an executor and no error flag is still
                            // kept, and a command with neither is dropped.
                            return cmd.getCommandExecutor() != null || cmd.isError();
                        }
                    })
                    .select(new ISelector<ICommand, CommandAdapter>() {
                        @NotNull
                        @Override
                        public CommandAdapter select(ICommand cmd) {
                            return new CommandAdapter(cmd);
                        }
                    }).iterator();
        }
    }

    public static class CommandAdapter {

        private ICommand command;

        public CommandAdapter(ICommand command) {
            this.command = command;
        }

        public boolean isError() {
            return command.isError();
        }

        @Override
        public String toString() {
            // Delegates so that a template printing the adapter directly gets the same text as
            // getPresentation.
            return getPresentation();
        }

        /**
         * Uses the executor's presentation when an executor exists, otherwise the raw command
         * text. The executor getter is called twice, once for the test and once for the value.
         */
        public String getPresentation() {
            return command.getCommandExecutor() != null ?
                    command.getCommandExecutor().getPresentation() :
                    command.getText();
        }
    }

}
