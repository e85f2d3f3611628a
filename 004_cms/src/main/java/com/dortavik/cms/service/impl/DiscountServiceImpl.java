/*
 * Manages discounts: it creates and edits them, moves them through statuses, and serves lookups
 * for applicability and usage tracking. Every create or update first validates the payload and
 * rejects any other discount with the same code whose dates overlap. Status moves go through
 * executeStatusChange, which asks the approval service whether the transition is allowed and sets
 * the status only on success. changeStatus then saves the discount and calls autoActivateOrExpire,
 * which may call changeStatus again to activate or expire it based on the current time. Edits are
 * gated by maker or checker role together with the current status.
 */
package com.dortavik.cms.service.impl;

import com.google.common.collect.Lists;
import com.dortavik.cms.constants.DiscountComponent;
import com.dortavik.cms.constants.DiscountStatus;
import com.dortavik.cms.constants.DiscountType;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.Role;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dao.DiscountDao;
import com.dortavik.cms.dtos.DiscountDTO;
import com.dortavik.cms.dtos.DiscountInfoDTO;
import com.dortavik.cms.entity.mysql.Discount;
import com.dortavik.cms.enums.CMSEntityType;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mysql.DiscountRepository;
import com.dortavik.cms.service.DiscountService;
import com.dortavik.cms.service.DocumentsUploadService;
import com.dortavik.cms.service.RemarkService;
import com.dortavik.cms.service.SequenceService;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.enums.StateTransitionResponseCode;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.finance.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class DiscountServiceImpl implements DiscountService {

	private static final Logger log = LoggerFactory.getLogger (DiscountServiceImpl.class);

	@Autowired
	DocumentsUploadService documentsUploadService;

	@Autowired
	RemarkService remarkService;

	@Autowired
	DiscountRepository discountRepository;

	@Autowired
	EntityApprovalService entityApprovalService;

	@Autowired
	DiscountDao discountDao;

	@Autowired
	private SequenceService sequenceService;

	@Override
	@Transactional
	public DiscountDTO upsert (DiscountDTO discountDTO, boolean createNew)
	{
		validate (discountDTO, createNew);
		if (!createNew) {
			return update (discountDTO);
		}
		return create (discountDTO);
	}

	@Override
	public StateTransitionResponseCode changeStatus (Discount discount, DiscountStatus toStatus,
													 Boolean systemApproved, String remarks)
	{
		StateTransitionResponseCode code = executeStatusChange (discount, toStatus, systemApproved, remarks);
		if (StateTransitionResponseCode.SUCCESS.equals (code)) {
			discountRepository.save (discount);
			autoActivateOrExpire (discount, "System action");
		}
		return code;
	}

	@Override
	public Discount autoActivateOrExpire (Discount discount, String remarks)
	{
		log.info ("Checking auto state change for zoom discount : {}, effective time : {}, expiry time : {}, current time : {}",
				discount.getCode (), discount.getEffectiveDate (), discount.getExpiryDate (), DateTime.now ());
		DiscountStatus status = discount.getStatus ();
		if (DiscountStatus.APPROVED.equals (status)
				&& discount.getEffectiveDate ().isBefore (DateTime.now ())) {
			log.info ("Discount : {} should be auto activated", discount.getCode ());
			changeStatus (discount, DiscountStatus.ACTIVE, true, remarks);
		} else if (!DiscountStatus.EXPIRED.equals (status)
				&& discount.getExpiryDate ().isBefore (DateTime.now ())) {
			log.info ("Discount : {} should be auto expired", discount.getCode ());
			changeStatus (discount, DiscountStatus.EXPIRED, true, remarks);
		}
		return discount;
	}

	private StateTransitionResponseCode executeStatusChange (Discount discount, DiscountStatus toStatus,
															 boolean systemApproved, String remarks)
	{
		// Set SYSTEM role if called from system actor
		String oldUserName = "";
		if (systemApproved) {
			oldUserName = addSystemRole ();
		}

		// The finally block restores the caller's identity even when the approval service throws,
		// so the system role does not remain on the thread's context.
		try {
			// Can step be performed?
			final DiscountStatus fromState = discount.getStatus ();

			EntityAction entityAction = EntityAction.builder ()
					.fromStateCode (fromState != null ? fromState.toString () : null)
					.toStateCode (toStatus.toString ()).entityCode (discount.getCode ())
					.entityType (EntityType.DISCOUNT).remarks (remarks).build ();

			log.info ("Checking whether status change to : {} is allowed for discount code : {}",
					toStatus, discount.getCode ());
			StateTransitionResponseCode code = entityApprovalService.getEntityApproval (entityAction);

			if (code.equals (StateTransitionResponseCode.SUCCESS)) {
				discount.setStatus (toStatus);
			}
			return code;
		} finally {
			if (systemApproved) {
				// Remove SYSTEM role
				removeSystemRole (oldUserName);
			}
		}
	}

	/**
	 * Adds the system role to the current context's role set, mutating it in place when it is
	 * non-empty and replacing it with a new set otherwise. It also switches the username to SYSTEM
	 * and returns the previous username so removeSystemRole can put it back.
	 */
	private String addSystemRole ()
	{
		String oldUserName = UserContext.current ().getUsername ();
		Set<String> authorities = UserContext.current ().getAccessRoleSet ();
		if (CollectionUtils.isEmpty (authorities)) {
			authorities = new HashSet<>();
		}
		authorities.add (Role.ROLE_CMS_SYSTEM_SERVICE.toString ());
		UserContext.current ().setAccessRoleSet (authorities);
		UserContext.current ().setUsername ("SYSTEM");
		return oldUserName;
	}

	/**
	 * Undoes addSystemRole by restoring the saved username and removing the system role by name.
	 */
	private void removeSystemRole (String oldUserName)
	{
		UserContext.current ().setUsername (oldUserName);
		UserContext.current ().getAccessRoleSet ().remove (Role.ROLE_CMS_SYSTEM_SERVICE.toString ());
	}

	/**
	 * New discounts always start as NOT_SUBMITTED and get a generated internal code. The entity is
	 * saved twice: the first save assigns the id that the document upload needs, and the second
	 * persists the bucket path. Finally the initial transition is recorded with a null from-state.
	 */
	private DiscountDTO create (DiscountDTO discountDTO)
	{
		log.debug ("Creating a new discount with code = {}", discountDTO.getCode ());
		Discount discount = Discount.builder ().code (discountDTO.getCode ())
				.internalCode (constructCode (discountDTO.getCode (), ServiceType.ZOOM_RETAIL.name ()))
				.status (DiscountStatus.NOT_SUBMITTED).criteria (discountDTO.getCriteria ())
				.type (discountDTO.getType ()).value (discountDTO.getValue ())
				.floorAmount (discountDTO.getFloorAmount ()).effectiveDate (discountDTO.getEffectiveDate ())
				.expiryDate (discountDTO.getExpiryDate ())
				.maximumUsageCount (discountDTO.getMaximumUsageCount ()).build ();
		discount.setComponents (discountDTO.getComponents ());

		// Save discount entity
		discount = discountRepository.save (discount);

		// Upload documents
		String attachmentPath = documentsUploadService.uploadEntityDocuments (
				discountDTO.getAttachmentFileNamePathMaps (), discount.getId (),
				EntityType.DISCOUNT.name ());
		// An empty upload result leaves the bucket path unset rather than storing an empty value.
		if (!StringUtils.isEmpty (attachmentPath)) {
			discount.setSupportDocBucketPath (attachmentPath);
		}

		// Handle Remarks
		if (!com.dortavik.finance.utils.CollectionUtils.isEmpty (discountDTO.getRemarksIds ())) {
			remarkService.associateWithEntity (discountDTO.getRemarksIds (), EntityType.DISCOUNT.name (),
					discount.getCode (), discount.getStatus ().name ());
		}
		discount = discountRepository.save (discount);

		// The ledger entry is written after the final save, so it records the persisted status.
		createActionLedgerOnCreate (discount);
		return convert (discount);
	}

	private void createActionLedgerOnCreate (Discount discount)
	{
		EntityAction entityAction = EntityAction.builder ().fromStateCode (null)
				.toStateCode (discount.getStatus ().toString ()).entityCode (discount.getCode ())
				.entityType (EntityType.DISCOUNT).build ();
		entityApprovalService.recordTransition (entityAction);
	}

	/**
	 * The sequence is kept per discount code. For example, code SUMMER with service ZOOM_RETAIL
	 * and sequence 7 gives SUMMER-Z007. %03d pads to at least three digits, so sequence 1234 gives
	 * SUMMER-Z1234.
	 */
	private String constructCode (String discountCode, String serviceType)
	{
		final int nextSeq = sequenceService.getAndUpdateNextSequence (CMSEntityType.DISCOUNT, discountCode);
		return String.format ("%s-%c%03d", discountCode, serviceType.charAt (0), nextSeq);
	}

	@Override
	@Transactional
	public Map<String, String> changeStatuses (List<Long> ids, DiscountStatus toStatus, String comments)
	{
		// A null or empty id list is rejected outright instead of returning an empty map.
		if (com.dortavik.finance.utils.CollectionUtils.isEmpty (ids)) {
			throw new CMSException ("Please send some discounts for processing!");
		}

		// Ids with no matching row are simply absent from the result.
		List<Discount> discounts = discountRepository.findByIdIn (ids);

		Map<String, String> response = new LinkedHashMap<>();
		// Each discount is processed independently, so one failure does not stop the rest. Results
		// are keyed by discount code in the order the repository returns them, and a later
		// discount with the same code overwrites an earlier entry.
		for (Discount discount : discounts) {
			try {
				// The remarks are "User action" or, for example, "User action - ok" when comments
				// is "ok".
				String remarks = StringUtils.isEmpty (comments) ? "User action"
						: "User action".concat (" - ").concat (comments);
				response.put (discount.getCode (),
						changeStatus (discount, toStatus, false, remarks).name ());
			} catch (Exception e) {
				log.warn ("Could not update discount with code = {} from status = {} to status = {}",
						discount.getCode (), discount.getStatus (), toStatus);
				// On an exception the entry holds the discount's status as it stands on the
				// entity, instead of a response code.
				response.put (discount.getCode (), discount.getStatus ().name ());
			}
		}

		return response;
	}

	@Override
	@Transactional
	public PaginatedResponse<DiscountDTO> getDiscounts (List<String> codes, DiscountType type,
														Long effectiveFrom, Long effectiveTo, List<DiscountStatus> statuses,
														Integer pageNumber, Integer pageSize)
	{
		// The total is counted first, and a zero count returns an empty response without fetching
		// the page.
		Long totalNoObjects = discountDao.getTotalCount (codes, type, effectiveFrom, effectiveTo,
				statuses);
		if (totalNoObjects == 0) {
			return new PaginatedResponse<>();
		}

		List<Discount> discounts = discountDao.getDiscounts (codes, type, effectiveFrom, effectiveTo,
				statuses, pageNumber, pageSize);

		List<DiscountDTO> discountDTOList = convert (discounts);
		return new PaginatedResponse<>(discountDTOList, totalNoObjects, pageNumber,
				pageSize);
	}

	private List<DiscountDTO> convert (List<Discount> discounts)
	{
		List<DiscountDTO> discountDTOs = new ArrayList<>();
		// A null or empty input yields an empty list, never null.
		if (!com.dortavik.finance.utils.CollectionUtils.isEmpty (discounts)) {
			discounts.forEach (discount -> discountDTOs.add (convert (discount)));
		}
		return discountDTOs;
	}

	private DiscountDTO convert (Discount discount)
	{
		if (discount == null) {
			return null;
		}
		// Copies the lifecycle and pricing fields, including the id and internal code. Attachment
		// path and current usage count are not carried into the DTO.
		return DiscountDTO.builder ().id (discount.getId ()).code (discount.getCode ())
				.status (discount.getStatus ()).criteria (discount.getCriteria ()).type (discount.getType ())
				.value (discount.getValue ()).floorAmount (discount.getFloorAmount ())
				.effectiveDate (discount.getEffectiveDate ()).expiryDate (discount.getExpiryDate ())
				.components (discount.getComponents ())
				.maximumUsageCount (discount.getMaximumUsageCount ())
				.internalCode (discount.getInternalCode ()).build ();
	}

	@Override
	public DiscountInfoDTO checkApplicability (String code)
	{
		// One timestamp serves as both bounds, so the window check is inclusive at both ends at a
		// single instant.
		DateTime currentDateTime = DateTime.now ();
		// Get the discount and check whether it is applicable
		Discount discount = discountRepository
				.findByCodeAndEffectiveDateLessThanEqualAndExpiryDateGreaterThanEqualAndStatusAndIsActiveIsTrue (
						code, currentDateTime, currentDateTime, DiscountStatus.ACTIVE);
		if (discount == null) {
			throw new CMSException ("No Active discount found with code [" + code + "].");
		} else if (discount.getMaximumUsageCount () != null && discount.getCurrentUsageCount () != null
				&& discount.getCurrentUsageCount () >= discount.getMaximumUsageCount ()) {
			throw new CMSException ("Maximum usage limit reached for code [" + code + "].");
		}

		return DiscountInfoDTO.builder ().id (discount.getId ()).code (discount.getCode ())
				.status (discount.getStatus ()).criteria (discount.getCriteria ())
				.type (discount.getType ()).value (discount.getValue ()).floorAmount (discount.getFloorAmount ())
				.effectiveDate (discount.getEffectiveDate ()).expiryDate (discount.getExpiryDate ())
				.isApplicable (Boolean.TRUE).components (discount.getComponents ())
				.maximumUsageCount (discount.getMaximumUsageCount ())
				.internalCode (discount.getInternalCode ()).build ();
	}

	@Override
	public List<Discount> getToBeActivatedDiscounts ()
	{
		// Selects the same condition that autoActivateOrExpire tests for activation, restricted to
		// isActive rows.
		return discountRepository.findByStatusAndEffectiveDateIsBeforeAndIsActiveIsTrue (
				DiscountStatus.APPROVED, DateTime.now ());
	}

	@Override
	public List<Discount> getToBeExpiredDiscounts ()
	{
		// Selects the same condition that autoActivateOrExpire tests for expiry, restricted to
		// isActive rows.
		return discountRepository.findByStatusNotAndExpiryDateIsBeforeAndIsActiveIsTrue (
				DiscountStatus.EXPIRED, DateTime.now ());
	}

	@Override
	public DiscountInfoDTO getDiscount (String code, Long creationTimestamp)
	{
		// The row is resolved from the code and creation timestamp by the repository query. Unlike
		// checkApplicability, there is no usage-limit check and isApplicable is left unset.
		Discount discount = discountRepository.getActiveDiscount (code, creationTimestamp);
		if (discount == null) {
			throw new CMSException ("No Active discount found with code [" + code + "].");
		}

		return DiscountInfoDTO.builder ().id (discount.getId ()).code (discount.getCode ())
				.status (discount.getStatus ()).criteria (discount.getCriteria ())
				.type (discount.getType ()).value (discount.getValue ()).floorAmount (discount.getFloorAmount ())
				.effectiveDate (discount.getEffectiveDate ()).expiryDate (discount.getExpiryDate ())
				.components (discount.getComponents ())
				.maximumUsageCount (discount.getMaximumUsageCount ())
				.internalCode (discount.getInternalCode ()).build ();
	}

	@Override
	public void updateCurrentUsedCount (String code, Integer count)
	{
		// The lookup uses the generated internal code, not the user-facing code.
		Discount discount = discountRepository.findByInternalCode (code);
		if (discount == null) {
			throw new CMSException ("No active discount with internal code [" + code + "] exists.");
		}
		// The given count replaces the stored value rather than being added to it.
		discount.setCurrentUsageCount (count);
		discountRepository.save (discount);
	}

	@Override
	public List<DiscountComponent> getDiscountComponents ()
	{
		// A new mutable list is built on each call.
		return Lists.newArrayList (DiscountComponent.values ());
	}

	private void validate (DiscountDTO discountDTO, boolean createNew)
	{
		// Payload checks run before the overlap query, so malformed input fails without touching
		// the repository.
		discountDTO.validatePayload ();
		validateNonOverlappingDiscount (discountDTO, createNew);
	}

	private void validateNonOverlappingDiscount (DiscountDTO discountDTO, boolean createNew)
	{
		List<Discount> overlappingDiscounts = null;
		if (createNew) {
			overlappingDiscounts = discountRepository.getOverlappingDiscountsForCreate (
					discountDTO.getCode (), discountDTO.getEffectiveDate (), discountDTO.getExpiryDate ());
		} else {
			// The update query takes the discount's own id, so a discount is not reported as
			// overlapping with itself.
			overlappingDiscounts = discountRepository.getOverlappingDiscountsForUpdate (
					discountDTO.getId (), discountDTO.getCode (), discountDTO.getEffectiveDate (),
					discountDTO.getExpiryDate ());
		}
		if (overlappingDiscounts != null && overlappingDiscounts.size () > 0) {
			throw new CMSException (Integer.valueOf (ResponseStatus.BAD_REQUEST.getErrorCode ()),
					"Overlapping discount exists with same code!");
		}
	}

	private DiscountDTO update (DiscountDTO discountDTO)
	{
		log.info ("Updating discount with id - {}", discountDTO.getId ());
		// failFast is true, so a missing or inactive id throws instead of passing null on.
		Discount discount = getDiscountById (discountDTO.getId (), true);
		return update (discountDTO, discount);
	}

	private Discount getDiscountById (Long id, boolean failFast)
	{
		// Only isActive rows are found, and with failFast false a miss returns null.
		Discount discount = discountRepository.findByIdAndIsActiveIsTrue (id);
		if (failFast && discount == null) {
			throw new CMSException ("No discount found with id [" + id + "].");
		}
		return discount;
	}

	private DiscountDTO update (DiscountDTO discountDTO, Discount existingDiscount)
	{
		// Authorization is checked before the switch. isUpdateAuthorized rejects every status
		// other than NOT_SUBMITTED, REJECTED, APPROVED and ACTIVE, so discounts in any other
		// status cannot be updated.
		if (!isUpdateAuthorized (existingDiscount)) {
			log.info ("Update is not authorized for discount : {}", existingDiscount.getCode ());
			throw new CMSException ("Discount Update is not authorized");
		}
		switch (existingDiscount.getStatus ()) {
			case NOT_SUBMITTED:
			case REJECTED:
				doUpdate (discountDTO, existingDiscount);
				break;
			// Once approved or active, only the expiry date can change. The overlap check still
			// ran on the whole payload, including its effective date.
			case APPROVED:
			case ACTIVE:
				existingDiscount.setExpiryDate (discountDTO.getExpiryDate ());
				break;
			default:
				// TODO Do we need to throw exception here?
				break;
		}
		return convert (discountRepository.save (existingDiscount));
	}

	/**
	 * The code may be changed here, but the internal code built at creation is kept. Remarks are
	 * linked under the current status.
	 */
	private void doUpdate (DiscountDTO discountDTO, Discount existingDiscount)
	{
		existingDiscount.setCode (discountDTO.getCode ());
		existingDiscount.setCriteria (discountDTO.getCriteria ());
		existingDiscount.setType (discountDTO.getType ());
		existingDiscount.setValue (discountDTO.getValue ());
		existingDiscount.setFloorAmount (discountDTO.getFloorAmount ());
		existingDiscount.setEffectiveDate (discountDTO.getEffectiveDate ());
		existingDiscount.setExpiryDate (discountDTO.getExpiryDate ());
		existingDiscount.setComponents (discountDTO.getComponents ());
		existingDiscount.setMaximumUsageCount (discountDTO.getMaximumUsageCount ());
		// Upload documents
		String attachmentPath = documentsUploadService.uploadEntityDocuments (
				discountDTO.getAttachmentFileNamePathMaps (), existingDiscount.getId (),
				EntityType.DISCOUNT.name ());
		// An empty upload result keeps the previously stored bucket path.
		if (!StringUtils.isEmpty (attachmentPath)) {
			existingDiscount.setSupportDocBucketPath (attachmentPath);
		}
		// Handle Remarks
		if (!com.dortavik.finance.utils.CollectionUtils.isEmpty (discountDTO.getRemarksIds ())) {
			remarkService.associateWithEntity (discountDTO.getRemarksIds (), EntityType.DISCOUNT.name (),
					existingDiscount.getCode (), existingDiscount.getStatus ().name ());
		}
	}

	private boolean isUpdateAuthorized (Discount discount)
	{
		// Checkers may edit APPROVED or ACTIVE discounts and makers may edit NOT_SUBMITTED or
		// REJECTED ones. An empty or null role set always denies. These pairs match the editable
		// branches in update.
		Set<String> authorities = UserContext.current ().getAccessRoleSet ();
		if (!com.dortavik.finance.utils.CollectionUtils.isEmpty (authorities)) {
			if ((DiscountStatus.APPROVED.equals (discount.getStatus ())
					|| DiscountStatus.ACTIVE.equals (discount.getStatus ())) && isChecker (authorities)) {
				return true;
			}

			if ((DiscountStatus.NOT_SUBMITTED.equals (discount.getStatus ())
					|| DiscountStatus.REJECTED.equals (discount.getStatus ())) && isMaker (authorities)) {

				return true;
			}
		}
		return false;
	}

	private boolean isChecker (Set<String> authorities)
	{
		return authorities.contains (Role.ROLE_DISCOUNT_CHECKER.name ());
	}

	private boolean isMaker (Set<String> authorities)
	{
		return authorities.contains (Role.ROLE_DISCOUNT_MAKER.name ());
	}

}
