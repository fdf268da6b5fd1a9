// Start script of the workflow rule scripts: RhinoRuleLoader evaluates it into the fresh scope of
// every rule script, before the script. It names the classes a rule script builds its rule with
// and calls from its guards and actions. The rule script leaves its rule in "rule". Guards,
// actions and the where clause of an on-schedule rule are script objects made into the Java
// interfaces, e.g. new Guard({guard: function(ctx) {...}}): the workflow class shutter lets such
// adapters through.
var StatelessRule = Packages.jetbrains.youtrack.workflow.model.StatelessRule;
var StatelessActionRule = Packages.jetbrains.youtrack.workflow.model.StatelessActionRule;
var StatelessOnScheduleRule = Packages.jetbrains.youtrack.workflow.model.StatelessOnScheduleRule;
var StateMachine = Packages.jetbrains.youtrack.workflow.model.StateMachine;
var Guard = Packages.jetbrains.youtrack.workflow.model.Guard;
var Action = Packages.jetbrains.youtrack.workflow.model.Action;
var IWhere = Packages.jetbrains.youtrack.workflow.model.IWhere;
var Event = Packages.jetbrains.youtrack.workflow.model.Event;
var WhereBuilder = Packages.jetbrains.youtrack.workflow.model.WhereBuilder;
var Assertion = Packages.jetbrains.youtrack.workflow.model.Assertion;
var Message = Packages.jetbrains.youtrack.workflow.model.Message;
var WorkflowOperations = Packages.jetbrains.youtrack.workflow.wrappers.WorkflowOperations;
