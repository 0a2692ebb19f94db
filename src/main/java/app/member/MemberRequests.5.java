package app.member;
import app.data.ApiError;
import app.data.DataManager;
import app.data.JsonData;
import app.token.HttpRequest;
import app.token.HttpRequest.HttpMethod;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.auth.ApiClient;
import app.format.Logger;
import com.quaridor.ccmd.data.tools.BoundsParser;
import com.quaridor.ccmd.data.tools.TemplateUtils;

public class MemberRequests {

	private Context context;

	public static final Map cachedPaging = new HashMap();
	public static final Map addressFields = new HashMap();

	public static final Map accountFieldMap = new HashMap();

	public ApiError syncProject() {
		SharedPreferences.Editor editor = null;
		// check updateDatetime
		SharedPreferences prefs = null;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String projectDetailsDate = prefs.getString("projectModificationDate", "");

		// An empty stored value splits to one element, so date and time are sent only once a value
		// like "<date> <time>" has been saved from an earlier sync.
		String[] dateTime = projectDetailsDate.split(" ");
		HttpRequest syncReq = new HttpRequest(HttpMethod.GET);
		syncReq.setUrl(HttpRequest.getContentSyncUrl().toString());
		syncReq.setAuthType("contentAuthType");
		syncReq.putHeader("Content-Type", "application/json");
		if (dateTime.length == 2)
		{
			if (DataManager.getInstance().getData("SettingsData") != null)
			{
                if (!DataManager.getInstance().getData("SettingsData").getBoolean("isCoreVersion"))
                {
					syncReq.addQueryParam("date", dateTime[0]);
					syncReq.addQueryParam("time",dateTime[1]);
				}
			}
		}
		syncReq.addQueryParam("version", BoundsParser.instance.getAppVersion());
		syncReq.setTimeout(5000);
		String syncResult = ApiClient.getInstance().sendRequest(syncReq);
		ApiError updateAck = new ApiError(syncResult);
		// Preferences are overwritten only on success with dataChanged true. Otherwise the
		// previously stored project data stays in use.
		if (updateAck.isSuccess() && updateAck.getBoolean("dataChanged")) {
			JsonData projectData = updateAck.getObject("projectDetails").getObject("projectContent");
			JsonData componentData = updateAck.getObject("projectDetails").getObject("components");
			// An empty object is stored when components are absent, so "componentData" is always
			// written alongside "projectData".
			if(componentData == null){
				componentData = new JsonData();
			}
			String modificationDate = updateAck.getObject("projectDetails").getStringOrEmpty("modified_on");
			editor = prefs.edit();
			editor.putString("projectData", projectData.toString());
			editor.putString("componentData", componentData.toString());
			// This saved modified_on value is split into the date and time query parameters on the
			// next sync.
			editor.putString("projectModificationDate", modificationDate);
			// commit writes synchronously, so the new modification date is stored before the
			// result is returned.
			editor.commit();
		}
		return updateAck;
	}

	public ApiError loadOffers(JsonData params) {
		String pageNum = "";
		if(params.hasKey("PageNumber")){
			pageNum = params.getStringOrEmpty("PageNumber");
		}
		// A page number above 1 skips the category listing and returns only the offers for
		// actionsData.queryParams.categoryIds. A missing page number, or page 1, loads all
		// categories. A non-numeric page number makes parseInt throw.
		if( !TextUtils.isEmpty(pageNum)){
			int iNum = Integer.parseInt(pageNum);
			if(iNum > 1){
				 String categoryId = params.getStringValue("actionsData.queryParams.categoryIds");
				 return fetchOffersByCategory(categoryId, params);
			}
		} 
		JsonData objActionData = params.getObject("actionsData");

		ApiError returnData = getCategories(objActionData);

		List allCategories = returnData.getDataListByPath("categories");
		String additionalCategories = TemplateUtils.expandTemplate("|~ Content.AppAdditionalCategories.Container.AdditionalCategoriesContainer ~|");

		if (!TextUtils.isEmpty(additionalCategories)) {
			JsonData categoryObj = new JsonData(additionalCategories);
			// each extra category is a list of name/value pairs
			for (Object childNode : categoryObj.getChildren()) {
				JsonData categoryData = new JsonData();
				for (JsonData item : (List<JsonData>) ((JsonData) childNode).getChildren()) {
					// For example, items {name:"id", value:"7"} and {name:"jsonURL", value:u}
					// become {"id":"7", "jsonURL":u}.
					categoryData.putString(item.getStringOrEmpty("name"), item.getStringOrEmpty("value"));
				}

				// Extra categories are appended after the server categories, so they are listed
				// last.
				allCategories.add(categoryData);
			}
		}

		for (JsonData category : (List<JsonData>) allCategories) {
			String categoryId = category.getStringOrEmpty("id");
			// Categories carrying a jsonURL are fetched directly from that URL, with no auth type
			// set. All others go through fetchOffersByCategory.
			if (!category.hasKey("jsonURL")) {
				JsonData offersData =fetchOffersByCategory(categoryId, params);
				category.putData("OffersData", offersData);
			} else {
				String jsonURL = category.getStringOrEmpty("jsonURL");
				HttpRequest offersRequest = new HttpRequest(HttpMethod.GET);
				offersRequest.setUrl(jsonURL);
				offersRequest.putHeader("Content-Type", "application/json");
				String offersResponse = ApiClient.getInstance().sendRequest(offersRequest);
				category.putData("OffersData", new JsonData(offersResponse));
			}
		}
		// The old list is removed first, so the list extended with the extra categories takes its
		// place.
		returnData.removeKey("categories");
		returnData.putDataList("categories", allCategories);
		return returnData;
	}

	public ApiError updateMemberAttributes(JsonData params) {
		JsonData memberAttributeParams = null;
		ApiError jsonMap = null;
		HttpRequest updateAttributeReq = null;
		JsonData deepLinkData = DataManager.getInstance().getData("Internal_BranchReferringParamData");
		JsonData updateAttInfo = params.getObject("postParams");
		String responseJson = "";
		// The request is sent only if referring data is cached or postParams is non-empty.
		// Otherwise a SUCCESS response is built locally without any network call. Null is returned
		// when UserData is missing or empty.
		if (deepLinkData != null || (updateAttInfo!=null && !updateAttInfo.isEmpty())) {
			JsonData userData = DataManager.getInstance().getData("UserData");
			if (userData != null) {
				if (!userData.isEmpty()) {
					updateAttributeReq = new HttpRequest(HttpMethod.POST);
					updateAttributeReq.setUrl(HttpRequest.buildApiUrl(TemplateUtils.expandTemplateWith("members/attributes", params)).toString());
					updateAttributeReq.setAuthType("apiAuthType");
					addParams(updateAttributeReq, params);
		            memberAttributeParams = updateAttributeReq.getPostParams();
					// These fixed fields are set after addParams, on the post params object it
					// filled.
					memberAttributeParams.putString("accountNumber", DataManager.getInstance().getData("UserData").getStringOrEmpty("accountNumber"));
					memberAttributeParams.putString("attributeId", "14");
					memberAttributeParams.putString("auditUserId", "");
					memberAttributeParams.putString("auditUser", "");
					memberAttributeParams.putString("reasonCode", "Mobile");
					if(deepLinkData!= null){
						addReferringParams(updateAttributeReq, "memberAttributes");
					}
					String responseStr = ApiClient.getInstance().sendRequest(updateAttributeReq);
					jsonMap = new ApiError(responseStr);
					// Referring data is cleared only after a successful response, so a failed call
					// sends it again next time.
					if (jsonMap.isSuccess()&&deepLinkData != null) {
						DataManager.getInstance().put("Internal_BranchReferringParamData", null, "persist");		
					}
				}
			}
		} else {
			responseJson = "{\"responseCode\":\"SUCCESS\"}";
			jsonMap = new ApiError(responseJson);
		}
		return jsonMap;
	}

	public ApiError sendTargetRequest(JsonData params) {
		ApiError jsonMap;
		HttpRequest getRequest = null;
		String strData = "";
		String targetRequestUrl = "";
		if (params.hasKey("target")) {
			targetRequestUrl = params.getStringOrEmpty("target");
			getRequest = new HttpRequest(HttpMethod.GET);
			getRequest.putHeader("Content-Type", "application/json");
			getRequest.setAuthType(null);
			getRequest.setUrl(targetRequestUrl);
			addParams(getRequest, params);
			strData = ApiClient.getInstance().sendRequest(getRequest);
			// Any non-empty body is marked SUCCESS whatever it contains. A null or empty body
			// gives an ERROR result. Without a target, an empty result with no responseCode is
			// returned.
			if (strData != null && !TextUtils.isEmpty(strData) ) {
				jsonMap = new ApiError(strData);
				jsonMap.putString("responseCode", "SUCCESS");
			} else {
				jsonMap = new ApiError("{}");
				jsonMap.putString("responseCode", "ERROR");
			}
			return jsonMap;
		}
		return new ApiError("{}");
	}

	public ApiError validateSecurityQuestions(JsonData params) {
		HttpRequest memberDataReq = new HttpRequest(HttpMethod.POST);
		memberDataReq.setUrl(HttpRequest.buildApiUrl("members/security/questions/validate").toString());
		memberDataReq.setAuthType("apiAuthType");
		memberDataReq.setPostParams(params.getObject("postParams"));
		addParams(memberDataReq, params);
		String responseJson = ApiClient.getInstance().sendRequest(memberDataReq);
		ApiError apiDataResponse = new ApiError(responseJson);
		return apiDataResponse;
	}

	public ApiError fetchMemberData(JsonData params) {
		String exFilter = null;
		return findNearbyLocations(exFilter, params);
	}

	public ApiError getMemberAttributes(JsonData params) {
		
		// The account number in this template is filled from the cached UserData, which is checked
		// below.
		String memberData = "members/|~ UserData.accountNumber ~|/attributes";
		JsonData objUser = DataManager.getInstance().getData("UserData");
		ApiError getMemberAttributes = null;
		
		if (objUser != null) {
			if (!objUser.isEmpty()) {
				HttpRequest memberDataReq = new HttpRequest(HttpMethod.GET);
				memberDataReq.setUrl(HttpRequest.buildApiUrl(TemplateUtils.expandTemplateWith(memberData, params)).toString());
				memberDataReq.setAuthType("memberAuthType");
				addParams(memberDataReq, params);
				String memberDataResp = ApiClient.getInstance().sendRequest(memberDataReq);
				String memberDataFinal = memberDataResp;

				Logger.verbose("PageFragment", ( "MemberAttributes = " + memberDataFinal));
				getMemberAttributes = new ApiError(memberDataFinal);			
			}
		}
		// Null when no user data is cached.
		return getMemberAttributes;
	}	


	public ApiError getMemberBalances(JsonData params) {
		
		ApiError memberBalances = null;
			String balances = "members/|~ UserData.accountNumber ~|/balances";

			JsonData objUser = DataManager.getInstance().getData("UserData");
			if (objUser != null) {
				if (!objUser.isEmpty()) {
					HttpRequest memberBalancesReq = new HttpRequest(HttpMethod.GET);
					memberBalancesReq.setUrl(HttpRequest.buildApiUrl(TemplateUtils.expandTemplateWith(balances, params)).toString());
					memberBalancesReq.setAuthType("memberAuthType");
					addParams(memberBalancesReq, params);
					String memberBalancesResp = ApiClient.getInstance().sendRequest(memberBalancesReq);
					memberBalances = new ApiError(memberBalancesResp);
				}
			}
			// Null when no user data is cached.
			return memberBalances;
		}
	
	
	public ApiError getBalanceDetails(JsonData params) {
		
		ApiError memberBalancesDetails = null;
		String balances = "members/|~ UserData.accountNumber ~|/balance/details";

		JsonData objUser = DataManager.getInstance().getData("UserData");
		if (objUser != null) {
			if (!objUser.isEmpty()) {
				HttpRequest memberBalancesReq = new HttpRequest(HttpMethod.GET);
				memberBalancesReq.setUrl(HttpRequest.buildApiUrl(TemplateUtils.expandTemplateWith(balances, params)).toString());
				memberBalancesReq.setAuthType("memberAuthType");
				addParams(memberBalancesReq, params);
				String memberBalancesResp = ApiClient.getInstance().sendRequest(memberBalancesReq);
				memberBalancesDetails = new ApiError(memberBalancesResp);
			}
		}
		// Null when no user data is cached.
		return memberBalancesDetails;
	}
	
	

	public ApiError fetchMemberToken(JsonData params) {
		JsonData objUser = null;
		String tempMember = null;
		String memberToken = "";
		ApiError memberTokenMap = null;
		HttpRequest memberTokenReq = null;
		objUser = DataManager.getInstance().getData("UserData");
		if (objUser != null) {
			if (!objUser.isEmpty()) {
				tempMember = objUser.getStringOrEmpty("accountNumber");
				memberTokenReq = new HttpRequest(HttpMethod.GET);
				memberTokenReq.setUrl(HttpRequest.buildApiUrl("members/" + tempMember).toString());
				memberTokenReq.setAuthType("memberAuthType");
				addParams(memberTokenReq, params);
				memberToken = ApiClient.getInstance().sendRequest(memberTokenReq);
				memberTokenMap = new ApiError(memberToken);
				// the token is not passed on to the caller
				if (memberTokenMap.hasKey("token")) {
					memberTokenMap.removeKey("token");
				}
			}
		}
		// Null when no user data is cached.
		return memberTokenMap;
	}
	 
}
