// Preset functions of report rules: the script names of the functions of EmrRuleFunctionManager ($rf).
function GETCOLUMNS(bizModel, withSystemDims) { return $rf.getColumns(bizModel, withSystemDims === true); }
function GETDATASET() { return $rf.getDataSet(Array.prototype.slice.call(arguments)); }
function INSERT(bizModel, columns, values) { $rf.insert(bizModel, columns, values); }
function HASMEMBER() { return $rf.hasMember(Array.prototype.slice.call(arguments)); }
function DGET() { return $rf.dget(Array.prototype.slice.call(arguments)); }
function DGETS() { return $rf.dgets(Array.prototype.slice.call(arguments)); }
function CLEAR() { $rf.clear(Array.prototype.slice.call(arguments)); }
function $CLEAR_SCOPE() { $rf.clearScope(); }
