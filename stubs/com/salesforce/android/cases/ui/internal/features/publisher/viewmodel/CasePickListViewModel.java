// Stand-in for the Salesforce support-cases SDK (not served): the choice made in a pick-list
// field of the create-case form (the stand-in's form has no pick-list field).
package com.salesforce.android.cases.ui.internal.features.publisher.viewmodel;

public class CasePickListViewModel {
}
