SELECT r.* FROM (
  SELECT
    pstn.session_fk AS session_id,
    pstn.participant_fk AS record_id,
    IF(pstn.participant_fk DIV {BASE_FOR_IDS_19} > 0, pstn.participant_fk DIV {BASE_FOR_IDS_19}, pstn.participant_fk DIV {BASE_FOR_IDS_15}) AS dc_location,
    p.participant_type_fk AS record_type,
    p.campaign_fk AS campaign_id,
    camp.name AS campaign_name,
    (camp.flags >> 19) & (1 + 256 + 512) AS campaign_type,
    cg.carrier_fk AS carrier_id,
    pstn.carrier_group_fk AS carrier_group_id,
    0 AS carrier_type,
    pstn.cdr_call_type_fk AS call_type,
    pstn.ani,
    pstn.dnis,
    pstn.minute_rate,
    pstn.amount,
    pstn.location_fk AS location,
    pstn.bill_start_time AS start_ms,
    pstn.bill_end_time AS end_ms,
    IF(pstn.minute_rate > 0, 60000 * pstn.amount / pstn.minute_rate, 0) AS billing_duration_ms,
    pstn.bill_end_time AS effective_ts
  FROM account_{account_id}_cdr_pstn pstn
    JOIN account_{account_id}_cdr_participant p ON p.id = pstn.participant_fk
    LEFT JOIN carrier_groups cg ON cg.id = pstn.carrier_group_fk
    LEFT JOIN pd_campaign camp ON camp.id = p.campaign_fk
  WHERE pstn.bill_end_time >= {start_timestamp}
    AND pstn.bill_end_time < {end_timestamp}
    AND {gr_condition}
  UNION ALL
  SELECT
    ivr.session_fk AS session_id,
    ivr.participant_fk AS record_id,
    IF(ivr.participant_fk DIV {BASE_FOR_IDS_19} > 0, ivr.participant_fk DIV {BASE_FOR_IDS_19}, ivr.participant_fk DIV {BASE_FOR_IDS_15}) AS dc_location,
    p.participant_type_fk AS record_type,
    p.campaign_fk AS campaign_id,
    camp.name AS campaign_name,
    (camp.flags >> 19) & (1 + 256 + 512) AS campaign_type,
    0 AS carrier_id,
    pstn.carrier_group_fk AS carrier_group_id,
    0 AS carrier_type,
    COALESCE(pstn.cdr_call_type_fk, session.cdr_call_type_fk) AS call_type,
    pstn.ani,
    pstn.dnis,
    ivr.minute_rate,
    ivr.amount,
    pstn.location_fk AS location,
    ivr.start_time AS start_ms,
    ivr.end_time AS end_ms,
    IF(ivr.minute_rate > 0, 60000 * ivr.amount / ivr.minute_rate, 0) AS billing_duration_ms,
    ivr.end_time AS effective_ts
  FROM (
      SELECT * FROM account_{account_id}_cdr_ivr
      WHERE start_time >= {wide_start_timestamp}
        AND end_time >= {start_timestamp}
        AND end_time < {end_timestamp}
        AND {gr_cond_inner}
    ) ivr
    JOIN account_{account_id}_cdr_session session ON session.id = ivr.session_fk
    JOIN account_{account_id}_cdr_participant p ON p.id = ivr.participant_fk
    LEFT JOIN account_{account_id}_cdr_participant pstnp ON pstnp.session_fk = p.session_fk AND pstnp.is_initial = 1
    LEFT JOIN account_{account_id}_cdr_pstn pstn ON pstn.participant_fk = pstnp.id
    LEFT JOIN pd_campaign camp ON camp.id = p.campaign_fk
  WHERE (p.flags & (1 << 38)) != 0
) r
ORDER BY r.end_ms
LIMIT {limit_rows}
